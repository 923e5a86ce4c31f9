/*
 * Exercises the SQL wall through the example application's MyBatis mapper, its HTTP endpoints, the
 * actuator endpoints and the Micrometer registry. SQL_INFO_MAP is static and the meters live in
 * the shared registry, so each test starts by removing every tracked statement's meters and
 * clearing the map. Rates are only taken on a periodic tick, so tests that need counted runs call
 * awaitTick between runs. Tests that change SqlWallConfig restore it in finally, because one
 * config bean serves every test in the cached context.
 */
package com.torrorex.sql.wall;

import static com.torrorex.sql.wall.SqlWallInterceptor.SQL_INFO_MAP;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrorex.sql.wall.config.SqlWallConfig;
import com.torrorex.sql.wall.example.ExampleApplication;
import com.torrorex.sql.wall.example.ItemMapper;
import com.torrorex.sql.wall.exception.SqlExecRateLimiterException;

import io.micrometer.core.instrument.MeterRegistry;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Jobs 1 to 7, run through the example application with the starter auto-configured.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SqlWallJobsTest {

    /**
     * Mapper method ids as the wall records them in getMapperClassMethod and as the prefix of a
     * rule entry.
     */
    private static final String FIND_NAMES = "com.torrorex.sql.wall.example.ItemMapper.findNames";
    private static final String HIT = "com.torrorex.sql.wall.example.ItemMapper.hit";
    private static final String HIT_SQL = "update item set hits = hits + 1 where id = ?";

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private SqlSessionFactory sqlSessionFactory;
    @Autowired
    private SqlWallConfig sqlWallConfig;
    @Autowired
    private ItemMapper itemMapper;
    @Autowired
    private MeterRegistry meterRegistry;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void clearTrackedStatements() {
        // Meters are removed before the map is cleared, because only the map's SqlInfo objects
        // reach them.
        SQL_INFO_MAP.values().forEach(SqlInfo::removeMeter);
        SQL_INFO_MAP.clear();
    }

    /** GET /items?ids=1..size: each size gives its own SQL text. */
    private void findNames(int size) {
        // For size 3 the query string is ids=1,2,3, and the mapper's foreach emits three
        // placeholders.
        String ids = IntStream.rangeClosed(1, size).mapToObj(String::valueOf).collect(Collectors.joining(","));
        assertThat(rest.getForEntity("/items?ids=" + ids, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    private SqlInfo tracked(String mapperId) {
        // Returns null when the statement is not tracked, and callers dereference the result
        // without a check.
        return SQL_INFO_MAP.values().stream().filter(info -> info.getMapperClassMethod().equals(mapperId))
                .findFirst().orElse(null);
    }

    /** The first run of a new statement is not counted before the first 50 ms tick, so wait for it. */
    private static void awaitTick() throws InterruptedException {
        // 120 ms covers more than two 50 ms periods.
        Thread.sleep(120);
    }

    @Test
    void loadsAsStarter() {
        // The interceptor, the limit of 64 and the rule under threshold 1000 all come from the
        // starter and the example application's settings, not from this test.
        assertThat(sqlSessionFactory.getConfiguration().getInterceptors())
                .hasAtLeastOneElementOfType(SqlWallInterceptor.class);
        assertThat(sqlWallConfig.getMaxSqlSize()).isEqualTo(64);
        assertThat(sqlWallConfig.getSqlRateLimiter().get(1000))
                .containsExactly(HIT + "|9682de14e9f42b6005d1af98764714e8c943d817");
        assertThat(rest.getForEntity("/actuator/sql_wall", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void recordsEachStatement() throws Exception {
        // The run before the tick is not counted, so three runs give a count of 2.
        findNames(2);
        awaitTick();
        findNames(2);
        findNames(2);
        SqlInfo info = tracked(FIND_NAMES);
        // The doubled spaces come from the whitespace that the foreach script leaves in the SQL
        // text.
        assertThat(info.getSql()).isEqualTo("select name from item where id in  (  ? , ? )");
        assertThat(info.getCount()).isEqualTo(2);
        assertThat(info.getErrorCount()).isZero();
        assertThat(info.getMaxTime()).isGreaterThanOrEqualTo(0);
        assertThat(info.getRate()).isBetween(1, 2);
        assertThat(info.getMaxRate()).isBetween(1, 2);
        assertThat(info.getLastSumTime()).isGreaterThanOrEqualTo(0);
        assertThat(info.getMaxSumTime()).isGreaterThanOrEqualTo(0);
        assertThat(info.getRequestPaths()).containsExactly("/items");
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(info.getSql().getBytes(StandardCharsets.UTF_8));
        // The digest is the SHA-1 of the UTF-8 SQL text in lowercase hex; %040x pads to 40 digits
        // so leading zero bytes still compare equal.
        assertThat(info.getSqlDigest()).isEqualTo(String.format("%040x", new BigInteger(1, sha1)));
    }

    @Test
    void failingStatementCountsAsErrorAndKeepsItsException() {
        // Id 1 already exists, so the insert fails and the wall must let Spring's
        // DuplicateKeyException reach the caller unchanged.
        assertThatThrownBy(() -> itemMapper.add(1, "again")).isInstanceOf(DuplicateKeyException.class);
        SqlInfo info = tracked("com.torrorex.sql.wall.example.ItemMapper.add");
        assertThat(info.getErrorCount()).isEqualTo(1);
        assertThat(info.getCount()).isEqualTo(1);
        // The mapper is called directly, not through HTTP, so no request path is recorded.
        assertThat(info.getRequestPaths()).isEmpty();
    }

    @Test
    void faultInTheWallLetsTheStatementRunOnce() {
        // Runs once first so the statement is already tracked before the wall is made to fail.
        itemMapper.hit(2);
        Map<Integer, Set<String>> rules = sqlWallConfig.getSqlRateLimiter();
        int before = jdbcTemplate.queryForObject("select hits from item where id = 2", Integer.class);
        // A null rule map makes the wall's own check fail; the statement must still run exactly
        // once, seen as one updated row and hits going up by exactly one.
        sqlWallConfig.setSqlRateLimiter(null);
        try {
            assertThat(itemMapper.hit(2)).isEqualTo(1);
        } finally {
            sqlWallConfig.setSqlRateLimiter(rules);
        }
        assertThat(jdbcTemplate.queryForObject("select hits from item where id = 2", Integer.class)).isEqualTo(before + 1);
    }

    @Test
    void rejectsListedStatementOnceItsRateReachesTheThreshold() throws Exception {
        // The run and the tick make the statement tracked, so its digest can be read to build a
        // matching rule.
        itemMapper.hit(3);
        awaitTick();
        String listed = HIT + "|" + tracked(HIT).getSqlDigest();
        // The rule goes into the live map returned by the config, so the map must be mutable.
        sqlWallConfig.getSqlRateLimiter().put(3, new HashSet<>(Collections.singletonList(listed)));
        try {
            Throwable rejected = null;
            // Up to 50 calls, stopping at the first rejection; the message shows a rate of 3
            // against a limit of 3, so a rate equal to the threshold is already rejected.
            for (int i = 0; i < 50 && rejected == null; i++) {
                try {
                    itemMapper.hit(3);
                } catch (RuntimeException e) {
                    rejected = e;
                }
            }
            // The mapper call wraps the wall's exception, hence the check on the root cause.
            assertThat(rejected).hasRootCauseInstanceOf(SqlExecRateLimiterException.class)
                    .hasStackTraceContaining("当前执行速率:3|限制速率:3|mapperClassMethod=[" + HIT + "]");
            // An unlisted statement still runs while the listed one is being rejected.
            assertThat(itemMapper.findNames(Arrays.asList(1, 2))).containsExactly("apple", "pear");
            // Through HTTP the rejection surfaces as an error body naming the exception class.
            assertThat(rest.postForEntity("/items/3/hit", null, String.class).getBody())
                    .contains(SqlExecRateLimiterException.class.getName());
        } finally {
            sqlWallConfig.getSqlRateLimiter().remove(3);
        }
    }

    @Test
    void belowTheThresholdOrUnlistedStatementsRun() throws Exception {
        itemMapper.hit(3);
        awaitTick();
        // Threshold 50 is above the rate five calls can reach.
        sqlWallConfig.getSqlRateLimiter().put(50, new HashSet<>(Collections.singletonList(HIT + "|" + tracked(HIT).getSqlDigest())));
        // Threshold 1 is paired with a wrong digest, so it must not match: a rule applies only
        // when both the mapper id and the digest match.
        sqlWallConfig.getSqlRateLimiter().put(1, new HashSet<>(Collections.singletonList(HIT + "|not-its-digest")));
        try {
            for (int i = 0; i < 5; i++) {
                assertThat(itemMapper.hit(3)).isEqualTo(1);
            }
        } finally {
            sqlWallConfig.getSqlRateLimiter().remove(50);
            sqlWallConfig.getSqlRateLimiter().remove(1);
        }
    }

    @Test
    void tracksAtMostMaxSqlSizeDroppingTheLightest() throws Exception {
        int maxSqlSize = sqlWallConfig.getMaxSqlSize();
        try {
            // With a limit of 20, findNames(1) runs again after a tick, so it is the only
            // statement with counted runs, and it is the one expected to survive every trim.
            sqlWallConfig.setMaxSqlSize(20);
            findNames(1);
            awaitTick();
            findNames(1);
            String heavy = tracked(FIND_NAMES).getSql();
            // Runs hit inside a request, so its meters exist and their removal after the trim can
            // be checked.
            assertThat(rest.postForEntity("/items/1/hit", null, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat(meterRegistry.find("sql.wall.count").tag("mapper_class_method", HIT).meter()).isNotNull();
            // at 12 = 20 - 8 statements, setSqlInfo drops the 8 lightest
            for (int size = 2; size <= 11; size++) {
                findNames(size);
            }
            assertThat(SQL_INFO_MAP).hasSize(4).containsKey(heavy);
            // past the limit the scheduler trims to it, keeping the heaviest
            sqlWallConfig.setMaxSqlSize(1);
            // Waits through several ticks so the scheduler has trimmed the map and removed the
            // meters of the dropped statements.
            Thread.sleep(500);
            assertThat(SQL_INFO_MAP).containsOnlyKeys(heavy);
            assertThat(meterRegistry.find("sql.wall.count").tag("mapper_class_method", HIT).meter()).isNull();
            // at the limit a new statement is not tracked, while a tracked one still is
            findNames(12);
            long count = SQL_INFO_MAP.get(heavy).getCount();
            findNames(1);
            assertThat(SQL_INFO_MAP).containsOnlyKeys(heavy);
            assertThat(SQL_INFO_MAP.get(heavy).getCount()).isEqualTo(count + 1);
        } finally {
            // Restores the original limit even if an assertion failed, for the tests that share
            // this context.
            sqlWallConfig.setMaxSqlSize(maxSqlSize);
        }
    }

    @Test
    void registersSevenTaggedMetersForEachStatement() {
        findNames(1);
        itemMapper.hit(2);
        // Each of the seven meters is tagged with the mapper id and the request path, and the path
        // is the empty string for a call made outside a request.
        for (String name : Arrays.asList("count", "error_count", "max_time", "rate", "max_rate", "last_sum_time", "max_sum_time")) {
            assertThat(meterRegistry.find("sql.wall." + name).tag("mapper_class_method", FIND_NAMES).tag("path", "/items").meter())
                    .as(name).isNotNull();
            assertThat(meterRegistry.find("sql.wall." + name).tag("mapper_class_method", HIT).tag("path", "").meter())
                    .as(name + " outside a request").isNotNull();
        }
        JsonNode metric = rest.getForObject("/actuator/metrics/sql.wall.count?tag=mapper_class_method:" + FIND_NAMES, JsonNode.class);
        // The value is 0 because the single run before the first tick is not counted.
        assertThat(metric.path("measurements").path(0).path("value").asDouble()).isZero();
        assertThat(metric.path("availableTags").findValuesAsText("tag")).contains("path");
    }

    @Test
    void listsTopStatementsHighestFirst() throws Exception {
        findNames(1);
        findNames(2);
        // A duplicate insert through HTTP fails with 500 but is still tracked, with one error.
        assertThat(rest.postForEntity("/items?id=1&name=again", null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        awaitTick();
        // After the tick, findNames(1) runs 3 more times and findNames(2) once, giving counts 3, 1
        // and 1 (the failed insert has 1).
        for (int i = 0; i < 3; i++) {
            findNames(1);
        }
        findNames(2);
        JsonNode byCount = rest.getForObject("/actuator/sql_wall?order=count", JsonNode.class);
        // Sorted highest first; the two ties at 1 are not told apart.
        assertThat(byCount.findValuesAsText("count")).containsExactly("3", "1", "1");
        assertThat(byCount.path(0).path("sql").asText()).isEqualTo("select name from item where id in  (  ? )");
        JsonNode top = rest.getForObject("/actuator/sql_wall?order=errorCount&top=1", JsonNode.class);
        assertThat(top).hasSize(1);
        assertThat(top.path(0).path("mapperClassMethod").asText()).isEqualTo("com.torrorex.sql.wall.example.ItemMapper.add");
        // With no parameters, the default top of 100 returns all 3 tracked statements.
        assertThat(rest.getForObject("/actuator/sql_wall", JsonNode.class)).hasSize(3);
    }

    @Test
    void showsTheSettingsInForce() {
        // The config endpoint uses kebab-case keys, and each threshold maps to a JSON array of
        // rule entries.
        JsonNode config = rest.getForObject("/actuator/sql_wall/config", JsonNode.class);
        assertThat(config.path("max-sql-size").asInt()).isEqualTo(64);
        assertThat(config.path("sql-rate-limiter").path("1000").path(0).asText())
                .isEqualTo(HIT + "|9682de14e9f42b6005d1af98764714e8c943d817");
    }
}
