/*
 * Seeds Redis with a resource list, owner and exclude hash fields, a blacklist entry and a plain
 * value, then starts one shared context with security settings passed as arguments. The tests
 * check InitParamsService's white lists, resource map, request matching and Redis lookups against
 * that data. Afterwards only the seeded keys and fields are removed, so other fields of the shared
 * hashes survive.
 */
package com.bellerex.resource.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bellerex.resource.ResourceApplication;

import java.util.List;
import java.util.stream.Stream;

import license.LicenseManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

/** Starts the application against the Redis of .ci/run, seeded by the test, behind an answered licence check. */
class InitParamsServiceTest {
    private static final String APP = "resource-test";
    private static final String OWNERS = "AUTH:RESOURCE_OWNERS_MAP";
    private static final String EXCLUDES = "AUTH:RESOURCE_EXCLUDE_MAP";
    /**
     * getBlacklist("IP", "resource-test") reads this key, so type and value are joined after
     * AUTH:BLACKLIST: with no separator.
     */
    private static final String BLACKLIST = "AUTH:BLACKLIST:IPresource-test";
    private static final String VALUE = "resource-test:value";
    private static LettuceConnectionFactory factory;
    private static RedisTemplate<Object, Object> redis;
    private static ConfigurableApplicationContext context;
    private static InitParamsService service;

    @BeforeAll
    static void start() {
        factory = new LettuceConnectionFactory("127.0.0.1", 6379);
        // Built by hand outside Spring, so afterPropertiesSet must be called on the factory and
        // the template before any Redis call.
        factory.afterPropertiesSet();
        redis = new RedisTemplate<>();
        redis.setConnectionFactory(factory);
        redis.afterPropertiesSet();
        redis.opsForValue().set(APP, JSONArray.parseArray(
                "[{\"type\":\"GET\",\"url\":\"/api/item/{id}\"},{\"type\":\"POST\",\"url\":\"/api/item\"}]"));
        // The GET owners sit under a field with the application name after the method bracket,
        // while the POST field below is plain. getResourceOwners finds both by the plain key.
        redis.opsForHash().put(OWNERS, "[GET]/" + APP + "/ctx/api/item/{id}", JSONArray.parseArray("[\"admin\"]"));
        redis.opsForHash().put(OWNERS, "[POST]/ctx/api/item", JSONArray.parseArray("[\"editor\"]"));
        redis.opsForHash().put(EXCLUDES, "[POST]/ctx/api/item", "guest");
        redis.opsForValue().set(BLACKLIST, "blocked");
        redis.opsForValue().set(VALUE, "forty-two");
        context = run("--spring.application.name=" + APP, "--server.servlet.context-path=/ctx",
                "--configitem.customSecurity.ignoreUrls=[GET]/ctx/open,[GET]/ctx/free",
                "--configitem.customSecurity.permitAll=[GET]/ctx/public",
                "--configitem.customSecurity.staticPathPrefix=/static/,/assets",
                "--configitem.customSecurity.pathPrefix=/ctx/doc/**,/ctx/health");
        service = context.getBean(InitParamsService.class);
    }

    /**
     * Every LicenseManager built inside the try is a mock whose checkLicense returns 0, the
     * SUCCESS code, so start-up passes the licence check. Port 0 gives each context a free port,
     * so two can run at once.
     */
    private static ConfigurableApplicationContext run(String... args) {
        try (MockedConstruction<LicenseManager> licence = mockConstruction(LicenseManager.class,
                (mock, c) -> when(mock.checkLicense()).thenReturn(0))) {
            return new SpringApplication(ResourceApplication.class).run(
                    Stream.concat(Stream.of("--server.port=0"), Stream.of(args)).toArray(String[]::new));
        }
    }

    @AfterAll
    static void stop() {
        context.close();
        redis.delete(List.of(APP, BLACKLIST, VALUE));
        redis.opsForHash().delete(OWNERS, "[GET]/" + APP + "/ctx/api/item/{id}", "[POST]/ctx/api/item");
        redis.opsForHash().delete(EXCLUDES, "[POST]/ctx/api/item");
        // Destroyed last, since the deletes above still use its connections.
        factory.destroy();
    }

    @Test
    void whiteListsHoldSettingsBuiltInsAndPrefixes() {
        // Besides the settings, ignoreUrls gets the built-in putPwd entry and the pathPrefix
        // values as given, while permitAll gets the csrf entry.
        assertTrue(service.getIgnoreUrls().containsAll(List.of("[GET]/ctx/open", "[GET]/ctx/free",
                "[PUT]/ctx/rest/system/staff/putPwd", "/ctx/doc/**", "/ctx/health")));
        assertTrue(service.permitAll.containsAll(List.of("[GET]/ctx/public",
                "[GET]/ctx/rest/system/common/csrf", "/static/*.*", "/assets/*.*")));
    }

    @Test
    void resourceListIsLoadedUnderTypeAndContextPath() {
        // Comparing with an ordered list shows that resourceMap keeps the stored array's order,
        // with each url prefixed by [TYPE] and the context path.
        assertEquals(List.of("[GET]/ctx/api/item/{id}", "[POST]/ctx/api/item"), List.copyOf(service.resourceMap.keySet()));
    }

    @Test
    void startsWithNoResourceListInRedis() {
        // No resource list exists under this name and no context path is set; the inner try closes
        // this second context before the test returns.
        try (ConfigurableApplicationContext none = run("--spring.application.name=resource-test-none")) {
            InitParamsService empty = none.getBean(InitParamsService.class);
            assertTrue(empty.resourceMap.isEmpty());
            // An unmatched request still gets an object, its url the upper-cased method in
            // brackets plus the path, here [GET]/x.
            assertEquals("[GET]/x", empty.matchResource(new MockHttpServletRequest("GET", "/x")).get("url"));
        }
    }

    @Test
    void matchResourceByKeyPatternOrNone() {
        assertEquals("[POST]/ctx/api/item", service.matchResource(new MockHttpServletRequest("POST", "/ctx/api/item")).get("url"));
        assertEquals("[GET]/ctx/api/item/{id}", service.matchResource(new MockHttpServletRequest("GET", "/ctx/api/item/7")).get("url"));
        // When nothing matches, a lower-case method is upper-cased in both url and type.
        JSONObject none = service.matchResource(new MockHttpServletRequest("delete", "/ctx/none"));
        assertEquals("[DELETE]/ctx/none", none.get("url"));
        assertEquals("DELETE", none.get("type"));
        // An empty method yields null rather than an object.
        assertNull(service.matchResource(new MockHttpServletRequest("", "/ctx/api/item")));
    }

    @Test
    void ownersUnderApplicationNameThenUnderKeyAsGiven() {
        assertEquals(List.of("admin"), service.getResourceOwners("[GET]/ctx/api/item/{id}"));
        assertEquals(List.of("editor"), service.getResourceOwners("[POST]/ctx/api/item"));
    }

    @Test
    void excludeBlacklistAndValue() {
        assertEquals("guest", service.getResourceExclude("[POST]/ctx/api/item"));
        assertEquals("blocked", service.getBlacklist("IP", "resource-test"));
        assertEquals("forty-two", service.getValue(VALUE));
    }
}
