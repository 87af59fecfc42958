/*
 * Starts the Spring Boot application, which scans this package and its subpackages for components.
 */
package net.lorratia.jidentitas;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class JidentitasApplication {

    public static void main(String[] args) {
        SpringApplication.run(JidentitasApplication.class, args);
    }

}
