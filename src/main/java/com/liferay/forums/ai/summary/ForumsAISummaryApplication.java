/*
 * Spring Boot entry point that imports the client-extension component scan and enables scheduling,
 * so @Scheduled methods in scanned beans run once main starts the context.
 */
package com.liferay.forums.ai.summary;

import com.liferay.client.extension.util.spring.boot3.ClientExtensionUtilSpringBootComponentScan;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@Import(ClientExtensionUtilSpringBootComponentScan.class)
@SpringBootApplication
public class ForumsAISummaryApplication {

	public static void main(String[] args) {
		SpringApplication.run(ForumsAISummaryApplication.class, args);
	}

}
