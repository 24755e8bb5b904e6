/**
 * A stand-in for the portal's client extension utility library, written from this service's
 * calls only: the service extends it and calls nothing of it.
 */

package com.liferay.client.extension.util.spring.boot3;

public abstract class BaseRestController {
}
