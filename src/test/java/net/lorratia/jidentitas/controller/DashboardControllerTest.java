/*
 * Checks that /dashboard redirects visitors without a valid session cookie to the login page. It
 * also checks that /dashboard greets a logged-in demo user. A third check confirms that language
 * tables fall back to English for an unknown code.
 */
package net.lorratia.jidentitas.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import jakarta.servlet.http.Cookie;

import net.lorratia.jidentitas.service.AuthService;
import net.lorratia.jidentitas.service.LangService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * No admin password property is set here, so demo_user is logged in below with a different
 * password than in AuthControllerTest.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:sqlite:target/test-${random.uuid}.db")
@AutoConfigureMockMvc
class DashboardControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private AuthService authService;

    @Autowired
    private LangService langService;

    @Test
    void dashboardRedirectsStrangersAndGreetsTheSeededDemoUser() throws Exception {
        // A missing cookie and a token the service does not recognise must both redirect to login.
        mockMvc.perform(get("/dashboard")).andExpect(redirectedUrl("/auth/login"));
        mockMvc.perform(get("/dashboard").cookie(new Cookie("identitas_session", "unknown")))
                .andExpect(redirectedUrl("/auth/login"));

        String token = authService.login("demo_user", "CHANGE_ME_PASSWORD");
        assertThat(token).isNotNull();
        String page = mockMvc.perform(get("/dashboard").cookie(new Cookie("identitas_session", token)))
                .andReturn().getResponse().getContentAsString();
        // The rendered page must contain both the German greeting for the demo user and the
        // Dashboard heading.
        assertThat(page).contains("Hallo User 1, du bist eingeloggt!", "<h1>Dashboard</h1>");
    }

    @Test
    void languagesLoadWithFallbackToEnglish() {
        assertThat(langService.loadLang("de")).containsEntry("title", "Übersicht");
        // "xx" has no table of its own, so loadLang must return the same map as for "en".
        assertThat(langService.loadLang("xx")).isEqualTo(langService.loadLang("en")).containsEntry("title", "Dashboard");
    }
}
