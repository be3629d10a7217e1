/*
 * Defines the core module's shared beans: task executors, a Redis event publisher and receiver, an
 * optional async event multicaster and reactive Redis template, a Feign interceptor, two aspects,
 * three filters, a response-wrapping factory bean and a RestTemplate. Most definitions carry
 * @ConditionalOnMissingBean, so an application replaces one by declaring its own bean of that
 * type. Some beans depend on others through conditions. The multicaster needs the
 * asyncTaskExecutor bean, and both aspects are created only when a JalvivikEventPublisher bean
 * exists, such as the one amcEventRedisPublisher declares.
 */
package com.jalvivik.mscore.config;

import com.jalvivik.mscore.config.prop.JalvivikEventProperties;
import com.jalvivik.mscore.config.prop.JalvivikTokenProperties;
import com.jalvivik.mscore.event.JalvivikEventPublisher;
import com.jalvivik.mscore.event.CustomAsyncApplicationEventMulticaster;
import com.jalvivik.mscore.event.impl.JalvivikEventRedisPublisherImpl;
import com.jalvivik.mscore.event.receiver.JalvivikEventRedisReceiver;
import com.jalvivik.mscore.filter.RequestFilter;
import com.jalvivik.mscore.filter.SecurityCheckFilter;
import com.jalvivik.mscore.filter.TokenValidateFilter;
import com.jalvivik.mscore.interceptor.FeignInterceptor;
import com.jalvivik.mscore.json.ResponseBodyWrapFactoryBean;
import com.jalvivik.mscore.monitor.BizAuditAop;
import com.jalvivik.mscore.monitor.RestfulMethodAop;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.SyncTaskExecutor;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Scans every component under com.jalvivik.mscore and binds the token properties, so the filters,
 * aspects and event beans below are defined alongside any scanned ones.
 */
@Configuration
@ComponentScan(basePackages = {"com.jalvivik.mscore"})
@EnableConfigurationProperties({JalvivikTokenProperties.class})
@EnableScheduling
public class JalvivikConfiguration implements WebMvcConfigurer {

    private static final Logger log = LoggerFactory.getLogger(JalvivikConfiguration.class);

    @Autowired
    private JalvivikEventProperties jalvivikEventProperties;

    // Runs each submitted task on the calling thread. Unlike asyncTaskExecutor it has no
    // condition, so it is always registered.
    @Bean
    public SyncTaskExecutor syncTaskExecutor() {
        return new SyncTaskExecutor();
    }

    // Skipped when any ThreadPoolTaskExecutor bean already exists. That also blocks the async
    // multicaster unless the existing bean is named asyncTaskExecutor.
    @Bean(name = "asyncTaskExecutor")
    @ConditionalOnMissingBean
    public ThreadPoolTaskExecutor asyncTaskExecutor() {
        // Keeps 10 threads, queues up to 20 more tasks, and only then grows toward 20 threads.
        // With 10 tasks busy, tasks 11 to 30 wait in the queue and tasks 31 to 40 get new threads.
        // A 41st concurrent task is rejected by the executor's default abort policy.
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        threadPoolTaskExecutor.setCorePoolSize(10);
        threadPoolTaskExecutor.setMaxPoolSize(20);
        threadPoolTaskExecutor.setQueueCapacity(20);
        return threadPoolTaskExecutor;
    }

    // Registered under Spring's multicaster bean name only when
    // jalvivik.prop.event.spring-async=true and an asyncTaskExecutor bean exists. Otherwise the
    // default synchronous multicaster stays.
    @Bean(value = "applicationEventMulticaster")
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "jalvivik.prop.event", name = "spring-async", havingValue = "true")
    @ConditionalOnBean(name = "asyncTaskExecutor")
    public CustomAsyncApplicationEventMulticaster applicationEventMulticaster() {
        CustomAsyncApplicationEventMulticaster multicaster = new CustomAsyncApplicationEventMulticaster();
        // Calling the @Bean method through the configuration proxy returns the container's
        // asyncTaskExecutor singleton rather than building a second pool.
        multicaster.setTaskExecutor(asyncTaskExecutor());
        return multicaster;
    }

    @Bean
    @ConditionalOnMissingBean
    JalvivikEventPublisher amcEventRedisPublisher() {
        JalvivikEventRedisPublisherImpl publisher = new JalvivikEventRedisPublisherImpl();
        log.info("Event Publisher init with:{}", publisher);
        return publisher;
    }

    @Bean
    @ConditionalOnMissingBean
    JalvivikEventRedisReceiver redisReceiver(){
        JalvivikEventRedisReceiver redisReceiver = new JalvivikEventRedisReceiver();
        log.info("Event Receiver init with:{}", redisReceiver);
        return redisReceiver;
    }

    // The property must be set explicitly to "redis". The field default in JalvivikEventProperties
    // does not satisfy this condition. Keys and values are serialized as plain strings.
    @Bean(value = "reactiveRedisTemplate")
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "jalvivik.prop.event", name = "type", havingValue = "redis")
    public ReactiveRedisTemplate<String,String> reactiveRedisTemplate(final LettuceConnectionFactory lettuceConnectionFactory) {
        return new ReactiveRedisTemplate<>(lettuceConnectionFactory, RedisSerializationContext.string());
    }

    // Created only when OpenFeign's EnableFeignClients annotation is on the classpath.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnClass(EnableFeignClients.class)
    FeignInterceptor feignInterceptor(){
        return new FeignInterceptor();
    }

    // Both aspects only check that some JalvivikEventPublisher bean exists. If an application
    // supplies a different publisher bean in place of amcEventRedisPublisher, they are still
    // created.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean({JalvivikEventPublisher.class})
    BizAuditAop bizAuditAop(){
        return new BizAuditAop();
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean({JalvivikEventPublisher.class})
    RestfulMethodAop restfulMethodAop(){
        return new RestfulMethodAop();
    }

    // The factory bean and the three filters below have no conditions. They are registered even
    // when an application defines its own beans of the same types.
    @Bean
    public ResponseBodyWrapFactoryBean responseBodyWrapFactoryBean() {
        return new ResponseBodyWrapFactoryBean();
    }

    @Bean
    public RequestFilter requestFilter(){
        return new RequestFilter();
    }

    @Bean
    public TokenValidateFilter tokenValidateFilter(){
        return new TokenValidateFilter();
    }

    @Bean
    public SecurityCheckFilter securityCheckFilter(){
        return new SecurityCheckFilter();
    }

    @Bean
    @ConditionalOnMissingBean
    public RestTemplate restTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        // Index 1 of RestTemplate's default converter list is its StringHttpMessageConverter,
        // which defaults to ISO-8859-1. Replacing it makes text bodies without a declared charset
        // read and write as UTF-8.
        restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
        return restTemplate;
    }
}
