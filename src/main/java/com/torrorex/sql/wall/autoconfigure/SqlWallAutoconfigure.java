/*
 * Keeps the SQL wall's rate-limit rules in step with Nacos and exposes the interceptor and its
 * endpoint as beans. When a NacosConfigManager is present, the constructor puts a listener on one
 * YAML data id per active profile. Each listener parses its file's sql-wall section and records
 * that file's rate limiter in a map that all the listeners share. It then merges every file's
 * limits and swaps the merged map into the injected SqlWallConfig. The interceptor bean is built
 * on that same config instance, so it sees each swap.
 */
package com.torrorex.sql.wall.autoconfigure;

import com.alibaba.cloud.nacos.NacosConfigManager;
import com.alibaba.nacos.api.config.listener.AbstractListener;
import com.alibaba.nacos.api.exception.NacosException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.torrorex.sql.wall.SqlWallInterceptor;
import com.torrorex.sql.wall.config.SqlWallConfig;
import com.torrorex.sql.wall.endpoint.SqlWallEndpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * <p>
 * Description  : SQL防护墙自动装配类
 * </p>
 */
@Configuration
@EnableConfigurationProperties(SqlWallConfig.class)
public class SqlWallAutoconfigure {

    private final static Logger log = LoggerFactory.getLogger(SqlWallAutoconfigure.class);

    /**
     * Shared by every listener callback; the static block sets it up to read YAML before any
     * listener can fire.
     */
    private static final ObjectMapper YAML_OBJECT_MAPPER;

    static {
        // 解析nacos的yaml配置
        YAMLFactory yamlFactory = new YAMLFactory();
        // 禁用写入 YAML 时的 "---" 分隔符
        yamlFactory.disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER);
        // YAML 中的字符串不需要引号
        yamlFactory.enable(YAMLGenerator.Feature.MINIMIZE_QUOTES);
        // 创建 ObjectMapper 实例 (用于YAML文件操作)
        YAML_OBJECT_MAPPER = new ObjectMapper(yamlFactory);
    }

    /**
     * The bound properties bean; listeners replace its rate limiter, and sqlWallInterceptor()
     * hands this exact instance to the interceptor.
     */
    private final SqlWallConfig sqlWallConfig;

    public SqlWallAutoconfigure(@Autowired SqlWallConfig sqlWallConfig,
                                @Autowired Environment environment,
                                @Autowired(required = false) NacosConfigManager nacosConfigManager) {
        this.sqlWallConfig = sqlWallConfig;
        // Nacos is optional; without it no listeners are registered and the config keeps the
        // values bound at startup.
        if (nacosConfigManager != null) {
            String name = getApplicationId(environment);
            // nacos 的外部化配置文件
            List<String> dataIdList = new ArrayList<>();

            // 如果有配置该服务的多个激活的profiles，则增加相关的多个配置文件监测
            String[] activeProfiles = environment.getActiveProfiles();
            // For example, name "order" with profiles dev and test watches "order-dev.yml" and
            // "order-test.yml"; blank profile entries are skipped.
            for (String activeProfile : activeProfiles) {
                if (StringUtils.hasText(activeProfile)) {
                    dataIdList.add(name + "-" + activeProfile + ".yml");
                }
            }
            // No usable profile falls back to the bare "order.yml".
            if (dataIdList.isEmpty()) {
                dataIdList.add(name + ".yml");
            }
            // 各配置文件最近一次发布的速率限制
            Map<String, Map<Integer, Set<String>>> dataIdRateLimiters = new HashMap<>();

            // Every listener closure captures dataIdRateLimiters and keeps the latest limits per
            // data id there, so a push from one file does not drop the limits contributed by
            // another.
            for (String dataId : dataIdList) {
                try {
                    // Uses the group from the Nacos config properties; a registration failure is
                    // logged and the loop moves on to the next data id.
                    nacosConfigManager.getConfigService().addListener(dataId, nacosConfigManager.getNacosConfigProperties().getGroup(), new AbstractListener() {
                        @Override
                        public void receiveConfigInfo(String configInfo) {
                            try {
                                final JsonNode jsonNode = YAML_OBJECT_MAPPER.readTree(configInfo);
                                final JsonNode sqlWall = jsonNode.path("sql-wall");
                                // A file without a sql-wall key is ignored and leaves whatever it
                                // contributed earlier in place.
                                if (sqlWall.isMissingNode()) {
                                    return;
                                }
                                SqlWallConfig nacosSqlWallConfig = YAML_OBJECT_MAPPER.treeToValue(sqlWall, SqlWallConfig.class);
                                // Guards against a null binding result so the merge below never
                                // stores null.
                                if (nacosSqlWallConfig == null) {
                                    return;
                                }
                                // 合并所有监听的配置文件的速率限制，整体替换生效中的配置
                                dataIdRateLimiters.put(dataId, nacosSqlWallConfig.getSqlRateLimiter() != null ? nacosSqlWallConfig.getSqlRateLimiter() : Collections.emptyMap());
                                // Builds a fresh merged map, e.g. file A {30:[s1]} and file B
                                // {30:[s2], 10:[s3]} give {30:[s1,s2], 10:[s3]}; a file with no
                                // limiter counts as empty, which clears its earlier limits.
                                Map<Integer, Set<String>> sqlRateLimiter = new HashMap<>();
                                dataIdRateLimiters.values().forEach(rateLimiter -> rateLimiter.forEach((maxRate, sqlList) -> sqlRateLimiter.computeIfAbsent(maxRate, key -> new HashSet<>()).addAll(sqlList)));
                                // The whole map reference is replaced rather than edited, so
                                // readers of the volatile field see either the old map or the new
                                // one.
                                sqlWallConfig.setSqlRateLimiter(sqlRateLimiter);
                                log.info("Nacos配置文件解析成功 | dataId={} | sqlWallConfig={}", dataId, sqlWallConfig);
                            } catch (Exception e) {
                                // Any parse or binding error keeps the limits currently in effect.
                                log.warn("Nacos配置文件解析失败 | dataId={}", dataId, e);
                            }
                        }
                    });
                } catch (NacosException e) {
                    log.warn("监听Nacos配置文件失败 | dataId={}", dataId, e);
                }
            }
        }
    }

    /**
     * 获取应用id
     */
    private String getApplicationId(Environment environment) {
        String name = environment.getProperty("spring.application.name");
        // A missing or blank application name makes the data ids start with "application".
        return StringUtils.hasText(name) ? name : "application";
    }

    /**
     * SQL防护墙拦截器
     *
     * @return SqlWallInterceptor
     */
    @Bean
    public SqlWallInterceptor sqlWallInterceptor() {
        log.info("初始化SQL防火墙");
        // Passes the shared config instance, not a copy, so the Nacos updates above reach the
        // interceptor.
        return new SqlWallInterceptor(this.sqlWallConfig);
    }

    /**
     * SQL防护墙端点自动装配类
     *
     * @return SqlWallEndpoint
     */
    @Bean
    @ConditionalOnBean(SqlWallInterceptor.class)
    public SqlWallEndpoint sqlWallEndpoint(@Autowired SqlWallInterceptor sqlWallInterceptor) {
        // The endpoint reads its statistics and config through the interceptor it is given.
        return new SqlWallEndpoint(sqlWallInterceptor);
    }

}
