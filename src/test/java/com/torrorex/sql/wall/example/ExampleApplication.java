/*
 * Spring Boot entry point used as the context class by both test classes, and runnable on its own.
 */
package com.torrorex.sql.wall.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用：只做宿主应用的部分，SQL防火墙由starter自动装配
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

}
