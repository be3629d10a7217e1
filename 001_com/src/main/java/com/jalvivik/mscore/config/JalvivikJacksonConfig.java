/*
 * Adjusts each Jackson converter Spring MVC uses, so boxed Long values are written as JSON strings
 * and unknown JSON properties are ignored on read. extendMessageConverters runs after the
 * converter list is built, so it edits existing converters instead of adding new ones. Because of
 * @EnableWebMvc, that list comes from Spring MVC's own defaults rather than Spring Boot's
 * auto-configuration.
 */
package com.jalvivik.mscore.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.NumberSerializers;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@EnableWebMvc
@Configuration
public class JalvivikJacksonConfig implements WebMvcConfigurer {


    private Logger logger = LoggerFactory.getLogger(JalvivikJacksonConfig.class);

    @Override
    @SuppressWarnings("deprecation")
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {

        SimpleModule simpleModule = new SimpleModule();
        // A Long of 9007199254740993 is written as "9007199254740993", so clients that parse JSON
        // numbers as doubles keep every digit.
        simpleModule.addSerializer(Long.class, ToStringSerializer.instance);
        // Primitive long properties keep a numeric serializer, so only boxed Long values become
        // strings.
        simpleModule.addSerializer(long.class, new NumberSerializers.LongSerializer(long.class));

        for (HttpMessageConverter<?> converter : converters) {
            if (converter instanceof MappingJackson2HttpMessageConverter) {
                MappingJackson2HttpMessageConverter customConverter =
                        ((MappingJackson2HttpMessageConverter) converter);

                ObjectMapper objectMapper = customConverter.getObjectMapper();
                // The converter's mapper is changed in place, so anything else sharing that mapper
                // also ignores unknown properties.
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                objectMapper.registerModule(simpleModule);
                logger.debug(
                        "MappingJackson2HttpMessageConverter:{} Long SimpleModule added", converter);
            }
        }

        logger.info("Long类型缺失精度配置加载成功");
    }
}
