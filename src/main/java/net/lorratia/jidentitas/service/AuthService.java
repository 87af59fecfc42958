/*
 * Manages user accounts and session tokens in the JDBC tables users and sessions. register and
 * login each finish by inserting a sessions row that holds a fresh random token expiring one hour
 * later, and they return that token. validateToken maps a token back to its user id while it is
 * unexpired, and logout deletes the row. Passwords are stored as BCrypt hashes, and rejected
 * input, duplicates or bad credentials yield null or false rather than exceptions.
 */
package net.lorratia.jidentitas.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.util.Base64;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AuthService {
    private final JdbcTemplate jdbcTemplate;
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * BCrypt salts each hash, so the same password encodes differently each time; checks must
     * therefore use matches() rather than comparing encoded strings.
     */
    private final PasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    public AuthService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    // Generate secure token
    private String generateToken(String username) {
        // Appends 32 random bytes to the UTF-8 username bytes and hashes the result with SHA-256.
        // The random part makes every token distinct, even for repeated logins by the same user.
        try {
            byte[] randomBytes = new byte[32];
            secureRandom.nextBytes(randomBytes);
            byte[] input = new byte[username.getBytes(StandardCharsets.UTF_8).length + randomBytes.length];
            System.arraycopy(username.getBytes(StandardCharsets.UTF_8), 0, input, 0, username.getBytes(StandardCharsets.UTF_8).length);
            System.arraycopy(randomBytes, 0, input, username.getBytes(StandardCharsets.UTF_8).length, randomBytes.length);

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashed = digest.digest(input);

            // The 32-byte digest becomes a 43-character URL-safe Base64 string without padding, so
            // it fits in a cookie value.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hashed);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to generate token", e);
        }
    }

    // Validate token
    public Integer validateToken(String token) {
        try {
            // expires_at is compared as text against Instant.now().toString(), which is ISO-8601
            // UTC. This relies on the stored values having the same format, which register and
            // login write. queryForObject throws when no row matches.
            return jdbcTemplate.queryForObject(
                    "SELECT user_id FROM sessions WHERE token = ? AND expires_at > ?",
                    Integer.class,
                    token,
                    Instant.now().toString()
            );
        } catch (EmptyResultDataAccessException e) {
            // If token is expired, remove it
            if (token != null) {
                // The delete also runs for tokens that never existed, in which case it simply
                // removes nothing.
                jdbcTemplate.update("DELETE FROM sessions WHERE token = ?", token);
            }
            return null;
        }
    }

    @Transactional
    public String register(String username, String password, String email) {
        // Only username and password are required; a null email is passed through to the insert.
        if (username == null || password == null) {
            return null;
        }

        // Check if user already exists
        Integer count = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM users WHERE username = ?",
                Integer.class,
                username
        );
        // Returning null for a taken username lets callers, such as the startup runner, call
        // register repeatedly without creating duplicates.
        if (count != null && count > 0) {
            return null;
        }

        KeyHolder keyHolder = new GeneratedKeyHolder();
        // Passing the "id" column name asks the driver to return the generated primary key, which
        // is then read from keyHolder.
        jdbcTemplate.update(connection -> {
            PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO users(username, password, email) VALUES(?, ?, ?)",
                    new String[]{"id"});
            ps.setString(1, username);
            ps.setString(2, passwordEncoder.encode(password));
            ps.setString(3, email);
            return ps;
        }, keyHolder);

        // The new user's key is needed because the session row references it.
        Number key = keyHolder.getKey();
        if (key == null) {
            return null;
        }

        String token = generateToken(username);
        // 3600 seconds gives the session a one-hour lifetime from the moment of registration.
        jdbcTemplate.update(
                "INSERT INTO sessions(user_id, token, expires_at) VALUES(?, ?, ?)",
                key.intValue(),
                token,
                Instant.now().plusSeconds(3600).toString()
        );
        return token;
    }

    // Login
    @Transactional
    public String login(String username, String password) {
        if (username == null || password == null) {
            return null;
        }

        try {
            // queryForObject throws EmptyResultDataAccessException for an unknown username, and
            // the catch below turns that into null.
            User user = jdbcTemplate.queryForObject(
                    "SELECT id, username, password, email FROM users WHERE username = ?",
                    (rs, rowNum) -> new User(
                            rs.getInt("id"),
                            rs.getString("username"),
                            rs.getString("password"),
                            rs.getString("email")
                    ),
                    username
            );

            // An unknown user and a wrong password both end as null, so the caller cannot tell the
            // two apart.
            if (user == null || !passwordEncoder.matches(password, user.password())) {
                return null;
            }

            String token = generateToken(username);
            jdbcTemplate.update(
                    "INSERT INTO sessions(user_id, token, expires_at) VALUES(?, ?, ?)",
                    user.id(), token, Instant.now().plusSeconds(3600).toString()
            );

            return token;
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    // Logout
    @Transactional
    public boolean logout(String token) {
        if (token == null) {
            return false;
        }
        // true only if a session row with this token existed and was removed.
        int rows = jdbcTemplate.update("DELETE FROM sessions WHERE token = ?", token);
        return rows > 0;
    }
}
