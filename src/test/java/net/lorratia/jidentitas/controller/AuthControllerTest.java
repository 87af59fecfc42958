/*
 * Tests login, logout, registration and session expiry against the full Spring context. HTTP
 * routes are driven through MockMvc. AuthService and the sessions and users tables are checked
 * directly through JdbcTemplate.
 */
package net.lorratia.jidentitas.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import jakarta.servlet.http.Cookie;

import java.time.Instant;

import net.lorratia.jidentitas.service.AuthService;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The random uuid in the SQLite path gives each test context its own database file under target.
 * The tests below log demo_user in with the same password value set here.
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:sqlite:target/test-${random.uuid}.db",
        "identitas.admin.password=set_password"})
@AutoConfigureMockMvc
class AuthControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private AuthService authService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void loginSetsSessionCookieOnlyForRightPassword() throws Exception {
        // The cookie from the successful login response is sent back to /dashboard to show that
        // the issued token is accepted there.
        Cookie session = mockMvc.perform(post("/auth/login")
                        .param("username", "demo_user").param("password", "set_password"))
                .andExpect(redirectedUrl("/dashboard"))
                .andExpect(cookie().httpOnly("identitas_session", true))
                .andReturn().getResponse().getCookie("identitas_session");
        mockMvc.perform(get("/dashboard").cookie(session)).andExpect(status().isOk());

        // A wrong password and empty credentials must both show the login view again without
        // issuing a session cookie.
        mockMvc.perform(post("/auth/login").param("username", "demo_user").param("password", "wrong"))
                .andExpect(view().name("login"))
                .andExpect(content().string(Matchers.containsString("Invalid username or password.")))
                .andExpect(cookie().doesNotExist("identitas_session"));
        mockMvc.perform(post("/auth/login").param("username", "").param("password", ""))
                .andExpect(view().name("login"))
                .andExpect(cookie().doesNotExist("identitas_session"));
    }

    @Test
    void logoutClearsCookieAndEndsSession() throws Exception {
        // The session is created directly through AuthService, so only the logout route is
        // exercised over HTTP.
        Cookie session = new Cookie("identitas_session", authService.login("demo_user", "set_password"));
        mockMvc.perform(post("/auth/logout").cookie(session))
                .andExpect(redirectedUrl("/auth/login"))
                .andExpect(cookie().maxAge("identitas_session", 0))
                .andExpect(cookie().value("identitas_session", ""));
        // Reusing the old token after logout must redirect to login, which shows the session was
        // ended on the server and not only cleared in the browser.
        mockMvc.perform(get("/dashboard").cookie(session)).andExpect(redirectedUrl("/auth/login"));
    }

    @Test
    void registerGivesValidTokenOncePerUsername() {
        // The token returned by register must validate at once. The stored password column must
        // not contain the plain text. A second registration with the same username must return
        // null instead of a token.
        String token = authService.register("second_user", "secret", "second@mail.example");
        assertThat(authService.validateToken(token)).isNotNull();
        assertThat(jdbcTemplate.queryForObject("SELECT password FROM users WHERE username = ?", String.class, "second_user"))
                .doesNotContain("secret");
        assertThat(authService.register("second_user", "other", null)).isNull();
    }

    @Test
    void expiredSessionIsRefusedAndRemoved() {
        // Inserts a session for user id 1 that expired 60 seconds ago, stored as ISO-8601 text
        // from Instant.toString. Validation must refuse it and also delete the row, so the count
        // afterwards is zero.
        jdbcTemplate.update("INSERT INTO sessions(user_id, token, expires_at) VALUES(?, ?, ?)",
                1, "expired", Instant.now().minusSeconds(60).toString());
        assertThat(authService.validateToken("expired")).isNull();
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM sessions WHERE token = ?", Integer.class, "expired"))
                .isZero();
    }
}
