/*
 * Starts the example service with Spring Boot auto-configuration plus the shared
 * JalvivikConfiguration, Feign clients, and MyBatis mappers found in the mapper package.
 */
package com.jalvivik.example;

import com.jalvivik.mscore.config.JalvivikConfiguration;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Import;

@SpringBootApplication
@Import(JalvivikConfiguration.class)
@EnableFeignClients
@MapperScan("com.jalvivik.example.mapper")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
