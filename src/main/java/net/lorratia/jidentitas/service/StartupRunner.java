/*
 * Once the application is ready, ensures an admin account exists by registering it from
 * configuration properties. The session token that register returns is discarded.
 */
package net.lorratia.jidentitas.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class StartupRunner {

    private final AuthService authService;

    /**
     * These placeholders have no defaults, so startup fails if any admin property is unset.
     */
    @Value("${identitas.admin.username}")
    private String user;
    @Value("${identitas.admin.password}")
    private String pw;
    @Value("${identitas.admin.email}")
    private String mail;

    public StartupRunner(AuthService authService) {
        this.authService = authService;
    }

    /**
     * register returns null when the username already exists, so restarts neither fail nor
     * duplicate the admin user.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        authService.register(user, pw, mail);

    }
}
