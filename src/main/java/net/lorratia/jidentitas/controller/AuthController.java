/*
 * Handles form login and logout by trading credentials for a session token from AuthService and
 * carrying that token in the identitas_session cookie. Login sets the cookie and redirects to the
 * dashboard. Logout revokes the token and overwrites the cookie with an empty, expired one.
 */
package net.lorratia.jidentitas.controller;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import net.lorratia.jidentitas.service.AuthService;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AuthController {

    private final AuthService authService;

    public AuthController(AuthService authService) {
        this.authService = authService;
    }

    @GetMapping("/auth/login")
    public String loginForm() {
        return "login";
    }

    @PostMapping("/auth/login")
    public String login(@RequestParam String username, @RequestParam String password,
                        HttpServletResponse response, Model model) {
        // A null token means the credentials were rejected, so the form is shown again with an
        // error and no cookie is set.
        String token = authService.login(username, password);
        if (token == null) {
            model.addAttribute("error", "Invalid username or password.");
            return "login";
        }
        // HttpOnly keeps the token away from page scripts. Path "/" makes the browser send the
        // cookie to every route, including /dashboard.
        Cookie cookie = new Cookie("identitas_session", token);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
        return "redirect:/dashboard";
    }

    @PostMapping("/auth/logout")
    public String logout(@CookieValue(name = "identitas_session", required = false) String token,
                         HttpServletResponse response) {
        authService.logout(token);
        // The name and path match the login cookie so the browser replaces it. A max age of 0
        // tells the browser to drop it at once.
        Cookie cookie = new Cookie("identitas_session", "");
        cookie.setPath("/");
        cookie.setMaxAge(0);
        response.addCookie(cookie);
        return "redirect:/auth/login";
    }
}
