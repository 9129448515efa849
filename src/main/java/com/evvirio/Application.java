/*
 * Starts the Spring Boot application with JPA auditing enabled, taking the current auditor from
 * the bean named createdByAuditor.
 */
package com.evvirio;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;

@SpringBootApplication
@EnableJpaAuditing(auditorAwareRef = "createdByAuditor")
public class Application {

	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}
}
