/*
 * Builds a SpringApplication on this class and runs it with the process arguments. The hook must
 * be switched off before run, since run is where Spring registers it.
 */
package com.bellerex.resource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/** Starts the service; component scanning creates InitParamsService, whose init runs at start. */
@SpringBootApplication
public class ResourceApplication {
    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(ResourceApplication.class);
        // InitParamsService.init ends the process with System.exit while the context is still
        // starting; Spring's shutdown hook would wait for that start for ever.
        application.setRegisterShutdownHook(false);
        application.run(args);
    }
}
