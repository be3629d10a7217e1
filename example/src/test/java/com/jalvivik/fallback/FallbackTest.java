package com.jalvivik.fallback;

import com.jalvivik.example.ExampleApplication;
import com.jalvivik.example.entity.Note;
import com.jalvivik.mscore.base.controller.JalvivikBaseApi;
import com.jalvivik.mscore.base.controller.JalvivikSimpleBaseApi;
import com.jalvivik.mscore.base.controller.impl.JalvivikBaseFallback;
import com.jalvivik.mscore.base.controller.impl.JalvivikSimpleBaseFallback;
import com.jalvivik.mscore.event.CustomAsyncApplicationEventMulticaster;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.test.context.ActiveProfiles;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Feign clients declared with fallbacks, as users declare them (Hystrix on), against a remote
 * that is down; and the async event multicaster, which this context turns on.
 */
@SpringBootTest(classes = {ExampleApplication.class, FallbackTest.Clients.class},
        properties = {"feign.hystrix.enabled=true", "jalvivik.prop.event.spring-async=true"})
@ActiveProfiles("test")
class FallbackTest {

    @FeignClient(name = "down-service", url = "http://127.0.0.1:1", path = "/note", fallback = DownFallback.class)
    interface DownClient extends JalvivikBaseApi<Note> {
    }

    static class DownFallback extends JalvivikBaseFallback<Note> implements DownClient {
    }

    @FeignClient(name = "down-simple-service", url = "http://127.0.0.1:1", path = "/query", fallback = DownSimpleFallback.class)
    interface DownSimpleClient extends JalvivikSimpleBaseApi<Note> {
    }

    static class DownSimpleFallback extends JalvivikSimpleBaseFallback<Note> implements DownSimpleClient {
    }

    // Feign looks fallback instances up as beans in the context, so each fallback class is
    // declared as a bean here. Listing the clients limits this configuration to these two.
    @Configuration
    @EnableFeignClients(clients = {DownClient.class, DownSimpleClient.class})
    static class Clients {
        @Bean
        DownFallback downFallback() {
            return new DownFallback();
        }

        @Bean
        DownSimpleFallback downSimpleFallback() {
            return new DownSimpleFallback();
        }
    }

    @Autowired
    private DownClient client;

    @Autowired
    private DownSimpleClient simpleClient;

    @Autowired
    private ApplicationContext context;

    @Test
    void fallbacksAnswerWhenRemoteIsDown() {
        // The failed connection surfaces as a fallback value, not an exception.
        assertThat(client.create(new Note())).isNull();
        assertThat(client.get(1L)).isNull();
        assertThat(client.delete(1L)).isFalse();
        assertThat(client.deleteByIds(Collections.singletonList(1L))).isFalse();
        assertThat(client.getByIds(Collections.singletonList(1L))).isEmpty();
        assertThat(simpleClient.get(1L)).isNull();
        assertThat(simpleClient.getByIds(Collections.singletonList(1L))).isEmpty();
    }

    @Test
    void asyncMulticasterWhenSpringAsync() {
        // AbstractApplicationContext publishes events through the bean of this name when one
        // exists, so its type shows which multicaster is in force.
        assertThat(context.getBean(AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME))
                .isInstanceOf(CustomAsyncApplicationEventMulticaster.class);
    }
}
