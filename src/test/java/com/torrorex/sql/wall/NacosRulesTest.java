/*
 * Runs the example application with its Nacos config client pointed at a config server process
 * started from stubs/NacosConfigServer.java, and checks that rules published over HTTP reach
 * SqlWallConfig. The server starts once on a free port before any Spring context is built, its
 * address reaches the context through a dynamic property, and it is destroyed after all tests.
 * publish posts YAML under a dataId, and the tests then poll SqlWallConfig or the captured log,
 * because the client picks up changes asynchronously through the server's long-polling listener
 * call. The nested class activates two profiles so that each profile's own dataId is read.
 */
package com.torrorex.sql.wall;

import static org.assertj.core.api.Assertions.assertThat;

import com.torrorex.sql.wall.config.SqlWallConfig;
import com.torrorex.sql.wall.example.ExampleApplication;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Job 8: the example application against the Nacos stand-in of stubs/, started as a user starts it.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class NacosRulesTest {

    /**
     * A rule entry is a mapper method id and a statement digest joined by '|', the form held in
     * the sets of the sql-rate-limiter map.
     */
    private static final String RULE = "com.torrorex.sql.wall.example.ItemMapper.findNames|b6cfdfc6e2365d65bb8afaa7b7900c7ce09a1a9a";
    private static final String HIT_RULE = "com.torrorex.sql.wall.example.ItemMapper.hit|9682de14e9f42b6005d1af98764714e8c943d817";

    private static Process nacos;
    private static String nacosAddr;

    @Autowired
    private SqlWallConfig sqlWallConfig;

    @BeforeAll
    static void startNacosStandIn() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed before the child
        // process binds the same port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        nacosAddr = "127.0.0.1:" + port;
        // Launches the running JDK's own java in single-source-file mode, with the script path
        // relative to the working directory, so the tests must run from the project root;
        // inheritIO puts the server's output in the test log.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        nacos = new ProcessBuilder(java, "stubs" + File.separator + "NacosConfigServer.java", String.valueOf(port))
                .inheritIO().start();
        // Any HTTP answer means the server is listening: a 404 for the unknown dataId counts as
        // ready, while a connection error returns false so await retries.
        await(() -> {
            try {
                new RestTemplate().getForObject("http://" + nacosAddr + "/nacos/v1/cs/configs?dataId=none&group=none", String.class);
                return true;
            } catch (HttpClientErrorException.NotFound e) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterAll
    static void stopNacosStandIn() {
        // Kills the child process so it does not keep the port after the test class finishes.
        nacos.destroy();
    }

    @DynamicPropertySource
    static void nacosServerAddr(DynamicPropertyRegistry registry) {
        // The supplier reads nacosAddr lazily, when the property is resolved, so it sees the
        // address set in @BeforeAll.
        registry.add("spring.cloud.nacos.config.server-addr", () -> nacosAddr);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times with 100 ms sleeps, about 30 s in all, and the final assertion
        // fails the test if the condition never became true.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    private static void publish(String content) {
        publish("sql-wall-example.yml", content);
    }

    /**
     * The server stores the content under dataId, group and an empty tenant, wakes its waiting
     * listener calls, and answers "true"; any other answer fails the test.
     */
    private static void publish(String dataId, String content) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("dataId", dataId);
        form.add("group", "DEFAULT_GROUP");
        form.add("content", content);
        assertThat(new RestTemplate().postForObject("http://" + nacosAddr + "/nacos/v1/cs/configs", form, String.class))
                .isEqualTo("true");
    }

    @Test
    void publishedRulesReplaceTheRulesInForceAndABrokenVersionLeavesThem(CapturedOutput output) throws Exception {
        // Publishes a valid rule set, then waits until the map equals exactly {5: {RULE}}, so the
        // published rules have replaced the ones in force.
        publish("sql-wall:\n  sql-rate-limiter:\n    5:\n      - " + RULE + "\n");
        await(() -> Collections.singletonMap(5, Collections.singleton(RULE)).equals(sqlWallConfig.getSqlRateLimiter()));

        // The flow sequence is left unclosed, so this version cannot be parsed as YAML.
        publish("sql-wall:\n  sql-rate-limiter: [5: {\n");
        await(() -> output.getOut().contains("Nacos配置文件解析失败"));
        // Checked only after the parse failure has been logged, so the rules must still be the
        // last valid version.
        assertThat(sqlWallConfig.getSqlRateLimiter()).containsOnlyKeys(5);
        assertThat(sqlWallConfig.getSqlRateLimiter().get(5)).containsExactly(RULE);
    }

    /**
     * The different active profiles give this class its own application context, with its own
     * SqlWallConfig bean.
     */
    @Nested
    @ActiveProfiles({"east", "west"})
    class WithTwoProfiles {

        @Autowired
        private SqlWallConfig sqlWallConfig;

        @Test
        void eachProfileFileKeepsItsOwnRules() throws Exception {
            // Each profile gets its own dataId with a distinct threshold and rule; the merged map
            // must hold both, so neither file's rules overwrite the other's.
            publish("sql-wall-example-east.yml", "sql-wall:\n  sql-rate-limiter:\n    5:\n      - " + RULE + "\n");
            publish("sql-wall-example-west.yml", "sql-wall:\n  sql-rate-limiter:\n    7:\n      - " + HIT_RULE + "\n");
            Map<Integer, Set<String>> both = new HashMap<>();
            both.put(5, Collections.singleton(RULE));
            both.put(7, Collections.singleton(HIT_RULE));
            await(() -> both.equals(sqlWallConfig.getSqlRateLimiter()));
        }
    }
}
