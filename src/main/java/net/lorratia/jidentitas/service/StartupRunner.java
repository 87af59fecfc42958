package net.lorratia.jidentitas.service;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class StartupRunner {

    private final AuthService authService;

    public StartupRunner(AuthService authService) {
        this.authService = authService;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        //TODO: Admin User from Properties
        String user = "demo_user";
        String pw   = "CHANGE_ME_PASSWORD";
        String mail = "demo_user@mail.example";
        authService.register(user, pw, mail);

    }
}
