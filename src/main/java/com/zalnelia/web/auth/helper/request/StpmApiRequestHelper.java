/*
 * Reloads API definitions from the server into the shared, injected ApiModels object. reloadApi
 * posts to the base domain plus the loader path with client id and secret headers. It reads the
 * JSON body through a case-insensitive Jackson mapper, then empties the shared object and copies
 * in the new entries. Failures are logged with their stack trace. They leave the shared object as
 * it was unless they happen after it has been cleared.
 */
package com.zalnelia.web.auth.helper.request;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalnelia.web.auth.api.ApiModels;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class StpmApiRequestHelper implements IStpmApiRequestHelper {

    /**
     * The logger is created for AuthAPIRequestHelper, so these messages appear under that
     * category.
     */
    private Logger logger = LoggerFactory.getLogger(AuthAPIRequestHelper.class);

    private final RestTemplate restTemplate;

    public static final String CLIENT_ID_HEADER = "clientId";
    public static final String CLIENT_SECRET_HEADER = "clientSecret";

    /**
     * These values are injected after construction, so reloadApi can use them but the constructor
     * cannot.
     */
    @Value("${auth.url.domain.default}")
    private String defaultDomain;

    @Value("${auth.url.domain.api.loader:#{'/api/ModuleApi'}}")
    private String loadApiPath;

    @Value("${auth.client.id}")
    private String clientId;

    @Value("${auth.client.secret}")
    private String clientSecret;

    @Autowired
    private ApiModels apiModels;

    public StpmApiRequestHelper() {
        restTemplate = new RestTemplate();
        MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        converter.setObjectMapper(mapper);
        // Inserting at index 0 puts this converter ahead of the defaults, so it handles ApiModels
        // and maps JSON keys such as Name to a name property.
        restTemplate.getMessageConverters().add(0, converter);
    }

    @Override
    public void reloadApi() {
        try {
            HttpHeaders headers = new HttpHeaders();
            URI authUri = new URI(defaultDomain);
            UriComponentsBuilder urlBuilder = UriComponentsBuilder.newInstance().uri(authUri);
            urlBuilder.path(loadApiPath);
            // Converting through URL needs an absolute address with a known protocol; otherwise an
            // exception is thrown and caught below.
            String url = urlBuilder.build().toUri().toURL().toString();
            headers.add(CLIENT_ID_HEADER, this.clientId);
            headers.add(CLIENT_SECRET_HEADER, this.clientSecret);
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<Object> request = new HttpEntity<>(headers);

            ResponseEntity<ApiModels> response = restTemplate.exchange(url, HttpMethod.POST, request, ApiModels.class);
            ApiModels model = response.getBody();

            // Between clear and putAll the shared object holds no entries, and an exception from
            // putAll leaves it empty.
            apiModels.clear();
            apiModels.putAll(model);

            logger.info("Reload api model success: " + apiModels.size());
        } catch (Exception e) {
            logger.error("Reload api model error:", e);
        }
    }
}
