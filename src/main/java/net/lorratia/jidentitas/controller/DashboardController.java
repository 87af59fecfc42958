/*
 * Serves the dashboard page to a client that holds a valid session. It reads the session token
 * from the cookie, asks AuthService for the matching user id, and sends the client to the login
 * page when the cookie is missing or the token is not accepted. On success it puts a greeting and
 * a translation map from LangService, chosen by the configured language code, into the model for
 * the "dashboard" view.
 */
package net.lorratia.jidentitas.controller;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import net.lorratia.jidentitas.service.AuthService;
import net.lorratia.jidentitas.service.LangService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class DashboardController {

    private final AuthService authService;
    private final LangService langService;

    // CLI/property override possible: -Didentitas.lang=de
    // Falls nicht gesetzt, Default: "en"
    @Value("${identitas.lang:en}")
    private String defaultLang;

    public DashboardController(AuthService authService, LangService langService) {
        this.authService = authService;
        this.langService = langService;
    }

    /**
     * The login redirect is returned in two cases: there is no "identitas_session" cookie, or
     * validateToken returns null. If several cookies share that name, only the first one's value
     * is used.
     */
    @GetMapping("/dashboard")
    public String dashboard(HttpServletRequest request, Model model) {
        // Cookie überprüfen
        String token = null;
        // getCookies() returns null rather than an empty array when the request carries no
        // cookies, so the loop needs this check.
        if (request.getCookies() != null) {
            for (Cookie c : request.getCookies()) {
                if ("identitas_session".equals(c.getName())) {
                    token = c.getValue();
                    break;
                }
            }
        }

        if (token == null) {
            return "redirect:/auth/login";
        }

        // A null result covers an unknown token and an expired one; validateToken also deletes the
        // row in that case.
        Integer userId = authService.validateToken(token);
        if (userId == null) {
            // Token ungültig → zurück zum Login
            return "redirect:/auth/login";
        }

        // Übersetzungen aus lang/<lang>.html holen
        Map<String, String> lang = getLanguageMap();

        // Nachricht vorbereiten
        String message = "Hallo User " + userId + ", du bist eingeloggt!";
        // The greeting embeds the numeric user id, for example "Hallo User 7, du bist eingeloggt!"
        // for id 7.
        model.addAttribute("message", message);
        model.addAttribute("lang", lang);

        // Dashboard view
        return "dashboard";
    }

    /**
     * Always uses the configured language and ignores the request, so every user gets the same
     * translations. LangService caches the map after the first load.
     */
    private Map<String, String> getLanguageMap() {
        return langService.loadLang(defaultLang);
    }

}
