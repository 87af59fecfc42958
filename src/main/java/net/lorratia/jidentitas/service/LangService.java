/*
 * Loads UI translations for a language code from the classpath file lang/<code>.html, falling back
 * to lang/en.html when that file is missing. Each <p> element that has an id becomes one entry
 * mapping id to trimmed text. Maps are cached per code in a concurrent map and returned read-only.
 */
package net.lorratia.jidentitas.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class LangService {

    private static final Logger logger = LoggerFactory.getLogger(LangService.class);
    private static final String DEFAULT_LANG = "en";
    /**
     * Keys are lowercased language codes; values are unmodifiable maps, so shared callers cannot
     * alter cached entries.
     */
    private final Map<String, Map<String, String>> cache = new ConcurrentHashMap<>();

    public Map<String, String> loadLang(String langCode) {
        // Lowercasing makes "DE" and "de" share one cache entry and one file.
        String code = langCode == null ? DEFAULT_LANG : langCode.toLowerCase();
        // Bereits im Cache? → direkt holen
        if (cache.containsKey(code)) {
            return cache.get(code);
        }

        // Datei im Classpath: lang/<code>.html
        Resource resource = new ClassPathResource("lang/" + code + ".html");
        if (!resource.exists()) {
            // Fallback: en.html
            resource = new ClassPathResource("lang/" + DEFAULT_LANG + ".html");
            // Renaming the code makes the fallback map cached under "en". A missing code such as
            // "xx" therefore misses the cache and checks the classpath again on every call.
            code = DEFAULT_LANG;
        }

        try {
            String html = resource.getContentAsString(StandardCharsets.UTF_8);
            Document doc = Jsoup.parse(html);

            Map<String, String> translations = new LinkedHashMap<>();
            // For example, <p id="login.title"> Sign in </p> yields the entry "login.title" →
            // "Sign in". A duplicate id keeps the later text, while insertion order follows the
            // first occurrence.
            for (Element p : doc.select("p[id]")) {
                translations.put(p.id(), p.text().trim());
            }

            // Im Cache speichern
            cache.put(code, Collections.unmodifiableMap(translations));
            return cache.get(code);

        } catch (IOException e) {
            // Failures are not cached, so the next call tries to read the file again.
            logger.error("Could not load language file {}", resource.getFilename(), e);
            return Collections.emptyMap();
        }
    }

}
