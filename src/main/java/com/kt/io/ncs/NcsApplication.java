/*
 * Boots the Spring application and binds Spring Cloud Stream's Sink input channel, on which share
 * events arrive as messages.
 */
package com.kt.io.ncs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.messaging.Sink;

@SpringBootApplication
@EnableBinding(Sink.class)
public class NcsApplication {
    public static void main(String[] args) {
        SpringApplication.run(NcsApplication.class, args);
    }
}
