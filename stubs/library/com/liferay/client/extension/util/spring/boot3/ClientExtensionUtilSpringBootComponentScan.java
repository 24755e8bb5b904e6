/**
 * A stand-in for the portal's client extension utility library, written from this service's
 * calls only: it makes the components of this package beans.
 */

package com.liferay.client.extension.util.spring.boot3;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@ComponentScan
@Configuration
public class ClientExtensionUtilSpringBootComponentScan {
}
