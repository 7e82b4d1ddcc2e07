/*
 * Boots the Spring web application context on a mock servlet context, then drives
 * ImageTransformerServlet.doGet with mock requests and checks the type, size and headers of the
 * encoded image. A JDK HttpServer on a free loopback port serves files from the samples folder, so
 * path infos that start with host:port exercise remote fetching. Parser tests skip the servlet and
 * call DefaultImageTransformationProcessor from the context that ContextLoader registered, so the
 * exception class can be checked. start must run before any test, because both the servlet and
 * that lookup rely on the initialized context.
 */
package com.jaldeza.context.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaldeza.context.config.ContextEngineContextInitializer;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextConfiguration;
import com.jaldeza.context.image.api.admin.ContextualImageDeliveryAdministrator;
import com.jaldeza.context.image.api.exception.TransformationException;
import com.jaldeza.context.image.api.exception.UriNonWhitelistedEntryException;
import com.jaldeza.context.image.api.exception.UriParsingException;
import com.jaldeza.context.image.api.exception.UriRestrictedImageFolderException;
import com.jaldeza.context.image.servlet.ImageTransformerServlet;
import com.jaldeza.context.image.transformation.processors.DefaultImageTransformationProcessor;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.servlet.ServletContextEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * The servlet in the web context of src/main/webapp's web.xml (profile "performance" set here), over the
 * sample source "samples" (the samples folder) and a local HTTP server.
 */
public class ImageTransformerServletTest {

    /**
     * Kept so that stop can destroy the same web application context that contextInitialized built
     * and registered.
     */
    private static ContextLoaderListener listener;
    private static MockServletContext servletContext;
    private static ImageTransformerServlet servlet;
    private static HttpServer httpServer;
    private static String httpHost;

    @BeforeClass
    public static void start() throws Exception {
        servletContext = new MockServletContext();
        // ContextLoader reads these parameters: the context class to build, the configuration
        // class it registers, the initializer applied before refresh, and the active profile.
        servletContext.addInitParameter("contextClass", AnnotationConfigWebApplicationContext.class.getName());
        servletContext.addInitParameter("contextConfigLocation", BeansSdlContextConfiguration.class.getName());
        servletContext.addInitParameter("contextInitializerClasses", ContextEngineContextInitializer.class.getName());
        servletContext.addInitParameter("spring.profiles.active", "performance");
        listener = new ContextLoaderListener();
        listener.contextInitialized(new ServletContextEvent(servletContext));
        servlet = new ImageTransformerServlet();
        servlet.init();

        // Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpServer.createContext("/", exchange -> {
            // The request path is resolved under the samples folder, so GET /a.png reads
            // samples/a.png.
            byte[] body = Files.readAllBytes(Paths.get("samples", exchange.getRequestURI().getPath()));
            // A length of -1 tells HttpServer that no body follows, which is used for HEAD; for
            // GET the exact file length is announced.
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        httpServer.start();
        httpHost = "127.0.0.1:" + httpServer.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        httpServer.stop(0);
        listener.contextDestroyed(new ServletContextEvent(servletContext));
    }

    /**
     * Builds a request under servlet path /transform with the transformation URI as path info. It
     * asserts status 200 even for failing transformations, because the error GIF is also sent with
     * 200.
     */
    private static MockHttpServletResponse get(String pathInfo) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/transform" + pathInfo);
        request.setServletPath("/transform");
        request.setPathInfo(pathInfo);
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.doGet(request, response);
        assertEquals(200, response.getStatus());
        return response;
    }

    /**
     * ImageIO.read returns null for bytes that no registered reader recognizes, so assertImage
     * would then fail with a NullPointerException rather than an assertion message.
     */
    private static BufferedImage image(MockHttpServletResponse response) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
    }

    private static void assertImage(String contentType, int width, int height, MockHttpServletResponse response)
            throws Exception {
        assertEquals(contentType, response.getContentType());
        BufferedImage image = image(response);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    /**
     * fail fires only when processTransformation returns normally. A TransformationException of
     * the wrong kind is caught and reported with its text.
     */
    private static void assertParsingError(Class<? extends UriParsingException> expected, String pathInfo) {
        try {
            ContextLoader.getCurrentWebApplicationContext().getBean(DefaultImageTransformationProcessor.class)
                    .processTransformation(pathInfo);
            fail(pathInfo);
        } catch (TransformationException e) {
            assertTrue(pathInfo + " gave " + e, expected.isInstance(e));
        }
    }

    @Test
    public void fitGivesPngFiftyPixelsWide() throws Exception {
        // a.png comes out at 50x25 here, so it is twice as wide as it is tall.
        MockHttpServletResponse response = get("/fit/50x50/source/samples/a.png");
        assertImage("image/png", 50, 25, response);
        assertEquals("no-transform,max-age=3600", response.getHeader("Cache-Control"));
    }

    @Test
    public void scaleFillsBothSidesOrKeepsTheRatio() throws Exception {
        // scale/50x50 ignores the ratio of a.png, while scale/x40 on b.jpg keeps its 3:2 ratio: 40
        // high gives 60 wide.
        assertImage("image/png", 50, 50, get("/scale/50x50/source/samples/a.png"));
        assertImage("image/jpeg", 60, 40, get("/scale/x40/source/samples/b.jpg"));
    }

    @Test
    public void trimCutsMarginsBeforeTheNextRule() throws Exception {
        // a.png is 200x100, and the first trim value cuts top and bottom while the second cuts
        // left and right. So 10px~20 leaves 160x80, which fits to 60x30. With 45~0 it leaves
        // 200x10, and fitting that to width 1 gives a height of 0.05 that still comes out as one
        // pixel.
        assertImage("image/png", 60, 30, get("/trim/10px~20/fit/60/source/samples/a.png"));
        // 200x10 after the trim, fitted to one pixel wide
        assertImage("image/png", 1, 1, get("/trim/45~0/fit/1/source/samples/a.png"));
    }

    @Test
    public void toJpgConvertsAndFillsTransparencyWithWhite() throws Exception {
        MockHttpServletResponse response = get("/fit/50/source/samples/a.png/to/jpg");
        assertImage("image/jpeg", 50, 25, response);
        // The mask keeps the top four bits of each channel, so any channel from 0xf0 to 0xff
        // passes, which tolerates JPEG rounding near white. For example 0xfefcf8 passes but
        // 0xe0ffff fails.
        assertEquals(0xf0f0f0, image(response).getRGB(45, 2) & 0xf0f0f0);
    }

    @Test
    public void toPngAfterARuleEncodesPng() throws Exception {
        MockHttpServletResponse response = get("/fit/50/source/samples/b.jpg/to/png");
        assertImage("image/png", 50, 33, response);
        // A PNG file starts with the byte 0x89 followed by the ASCII letters PNG, so bytes 1 to 3
        // identify the encoder output.
        assertEquals("PNG", new String(response.getContentAsByteArray(), 1, 3, "US-ASCII"));
    }

    @Test
    public void whitelistedHttpImageIsFetched() throws Exception {
        assertImage("image/png", 50, 25, get("/fit/50/" + httpHost + "/a.png"));
    }

    @Test
    public void failuresGiveTheErrorGif() throws Exception {
        String[] failing = {"/fit/50/localhost:" + httpServer.getAddress().getPort() + "/a.png",
            "/fit/50/source/samples/private/c.png", "/fit/abc/source/samples/a.png"};
        for (String pathInfo : failing) {
            assertImage("image/gif", 1, 1, get(pathInfo));
        }
    }

    @Test
    public void whitelistAndRestrictedFolderChecks() {
        assertParsingError(UriNonWhitelistedEntryException.class, "/fit/50/localhost:1/a.png");
        assertParsingError(UriNonWhitelistedEntryException.class, "/https/" + httpHost + "/a.png");
        assertParsingError(UriRestrictedImageFolderException.class, "/source/samples/private/c.png");
        // The folder check happens after ".." segments are resolved and ignores case. A path that
        // climbs out of the source root is also rejected as restricted.
        assertParsingError(UriRestrictedImageFolderException.class, "/source/samples/x/../PRIVATE/c.png");
        assertParsingError(UriRestrictedImageFolderException.class, "/source/samples/../../pom.xml");
    }

    @Test
    public void parserErrorPaths() {
        // Covers bad or missing sizes, five trim values, an invalid percent escape, an unknown
        // source, a source without a path, rules without a source or arguments, an unsupported
        // output format and a query string.
        String[] failing = {"/fit/abc/source/samples/a.png", "/fit/x/source/samples/a.png",
            "/trim/1~2~3~4~5/source/samples/a.png", "/source/samples/%zz.png", "/source/nosuch/a.png", "/source",
            "/fit/50", "/to/tiff/source/samples/a.png", "/fit", "/scale", "/trim", "/to", "/source/samples/a.png?v=1"};
        for (String pathInfo : failing) {
            assertParsingError(UriParsingException.class, pathInfo);
        }
    }

    @Test
    public void cacheServesRepeatsAndAdministratorRemoves() throws Exception {
        // The administrator singleton works on the cache the servlet fills. Clearing it first
        // makes the sizes count only this test's entries, and the hit count is read as a baseline
        // because it accumulates across tests.
        ContextualImageDeliveryAdministrator administrator = ContextualImageDeliveryAdministrator.getInstance();
        administrator.removeAll();
        long hits = administrator.getStatistics().getLocalHeapHitCount();
        get("/fit/30/source/samples/a.png");
        // This repeat of the a.png request is the one cache hit, while the b.jpg request that
        // follows is a miss.
        assertImage("image/png", 30, 15, get("/fit/30/source/samples/a.png"));
        get("/fit/30/source/samples/b.jpg");
        assertEquals(hits + 1, administrator.getStatistics().getLocalHeapHitCount());
        assertEquals(2, administrator.getStatistics().getLocalHeapSize());
        // The pattern matches any path ending in b.jpg, so only the b.jpg entry is dropped.
        administrator.remove("**/b.jpg");
        assertEquals(1, administrator.getStatistics().getLocalHeapSize());
        administrator.removeAll();
        assertEquals(0, administrator.getStatistics().getLocalHeapSize());
    }
}
