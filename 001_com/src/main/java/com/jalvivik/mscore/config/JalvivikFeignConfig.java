/*
 * Configures OpenFeign clients with full logging and a layered response decoder built around
 * JalvivikSpringDecoder. The logging level is always registered. The decoder replaces Feign's
 * default one unless the application supplies its own Decoder bean.
 */
package com.jalvivik.mscore.config;

import feign.JalvivikSpringDecoder;
import feign.codec.Decoder;
import feign.optionals.OptionalDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.ResponseEntityDecoder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JalvivikFeignConfig {

    private Logger logger = LoggerFactory.getLogger(JalvivikFeignConfig.class);

    @Autowired
    private ObjectFactory<HttpMessageConverters> messageConverters;

    @Bean
    feign.Logger.Level feignLoggerLevel() {
        // FULL records the headers, bodies and metadata of every request and response. Feign only
        // writes them when the client's logger is enabled at debug level.
        return feign.Logger.Level.FULL;
    }

    @Bean
    @ConditionalOnMissingBean
    public Decoder feignDecoder() {
        // Outermost to innermost: OptionalDecoder unwraps Optional return types,
        // ResponseEntityDecoder handles ResponseEntity, and JalvivikSpringDecoder performs message
        // conversion. The ObjectFactory is resolved lazily at decode time.
        final OptionalDecoder optionalDecoder =
                new OptionalDecoder(
                        new ResponseEntityDecoder(new JalvivikSpringDecoder(messageConverters)));
        logger.info("======= JalvivikSpringDecoder     Init Success ======= ");
        return optionalDecoder;
    }
}
