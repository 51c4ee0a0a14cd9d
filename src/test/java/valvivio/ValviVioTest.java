/*
 * Exercises each ValviVio call end to end against a TrueGuideServer started once for the class.
 * The server listens on a free port, with its H2 database and file root in a temporary folder.
 * Each test first points server.port at that server; pointAtNoServer then swaps in a port with
 * nothing listening, so the same call shows its transport-failure result. The database lasts for
 * the whole class, so tests that need tables create their own, each with a distinct name.
 */
package valvivio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import trueguideserver.TrueGuideServer;

public class ValviVioTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static TrueGuideServer server;
    static Path root;
    static Path cwd;
    ValviVio v = new ValviVio();

    @BeforeClass
    public static void start() throws Exception {
        root = tmp.newFolder("root").toPath();
        cwd = tmp.newFolder("cwd").toPath();
        System.setProperty("user.dir", cwd.toString());
        // Port 0 lets the system pick a free port, which port() reports afterwards.
        server = new TrueGuideServer(0, root);
        // run() loops on accept, so it needs its own thread; close() in stop ends that loop.
        new Thread(server).start();
    }

    @AfterClass
    public static void stop() throws IOException {
        server.close();
    }

    @Before
    public void pointAtServer() {
        // Runs before every test, because a port left by pointAtNoServer in an earlier test would
        // otherwise persist in the system properties.
        System.setProperty("server.port", "" + server.port());
    }

    static void pointAtNoServer() throws IOException {
        // The port was free a moment ago and nothing listens on it once this socket closes, so
        // connections to it are refused.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("server.port", "" + free.getLocalPort());
        }
    }

    void table(String name, int rows) {
        // system_range(1, rows) yields x = 1..rows, giving ids 1, 2, … and names n1, n2, …; rows =
        // 0 gives an empty table.
        v.non_select("create table " + name + " as select x id, 'n' || x name from system_range(1, " + rows + ")");
    }

    void select(String sql, int pageSize) {
        v.glbObj.tlvStr2 = sql;
        // Page size is varied against the row count (2 of 5, 5 of 5, 2 of 4) so each split must
        // still return the whole result.
        v.glbObj.cust_count = pageSize;
        v.get_generic_ex("");
    }

    @Test(timeout = 20000)
    public void getGenericExFetchesEveryPage() throws IOException {
        table("p5", 5);
        select("select id, name from p5 order by id", 2);
        assertEquals(0, v.log.error_code);
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), v.glbObj.genMap.get("1"));
        assertEquals(Arrays.asList("n1", "n2", "n3", "n4", "n5"), v.glbObj.genMap.get("2"));
        // An empty column arrives as "X^2_2#" with nothing after it, and must come back as ""
        // entries rather than being dropped.
        select("select id, '' from p5 order by id", 5);
        assertEquals(Arrays.asList("", "", "", "", ""), v.glbObj.genMap.get("2"));
        // With no server the call must set error 2 and leave genMap empty, even though the
        // previous select filled it.
        pointAtNoServer();
        select("select id, name from p5 order by id", 1);
        assertEquals(2, v.log.error_code);
        assertTrue(v.glbObj.genMap.isEmpty());
    }

    @Test
    public void getGenericExEndsOnEmptyOrExactPage() {
        table("e0", 0);
        // An empty result makes the server reply with code 2 ("no rows"), so it counts as an
        // error.
        select("select id from e0", 2);
        assertEquals(2, v.log.error_code);
        assertTrue(v.glbObj.genMap.isEmpty());
        table("p4", 4);
        // Four rows in pages of two is the exact-multiple case, where the last page is full.
        select("select id from p4 order by id", 2);
        assertEquals(0, v.log.error_code);
        assertEquals(Arrays.asList("1", "2", "3", "4"), v.glbObj.genMap.get("1"));
    }

    @Test(timeout = 20000)
    public void getGenericExCacheEndsAndAnswersAgain() throws IOException {
        table("c5", 5);
        // Setting screen and uid makes the rows also be kept in GlobalSpace.opt_map under screen,
        // then uid, then column number.
        v.glbObj.screen = "cache";
        v.glbObj.uid = "u1";
        select("select id from c5 order by id", 2);
        List cached = GlobalSpace.opt_map.get("cache").get("u1").get("1");
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), cached);
        v.glbObj.screen = "";
        select("select id * 10 from c5", 2);
        v.glbObj.screen = "cache";
        // With no server reachable, the same cached query must still succeed and leave the cache
        // unchanged.
        pointAtNoServer();
        select("select id from c5 order by id", 2);
        assertEquals(0, v.log.error_code);
        assertEquals(cached, GlobalSpace.opt_map.get("cache").get("u1").get("1"));
    }

    @Test
    public void nonSelectReturnsCountOrMinusOne() throws IOException {
        table("n0", 0);
        // The missing table makes the server fail, giving "-1"; a good insert returns its update
        // count, "1".
        assertEquals("-1", v.non_select("insert into nowhere values (1)"));
        assertEquals("1", v.non_select("insert into n0 values (7, 'seven')"));
        pointAtNoServer();
        assertEquals("-1", v.non_select("insert into n0 values (8, 'eight')"));
    }

    @Test
    public void digilibLinksReturnsRows() throws IOException {
        table("d2", 2);
        // One-column rows come back exactly as the server's record text.
        assertEquals("record#1&X^1_1#n1&record#2&X^1_1#n2", v.Digilib_Links("select name from d2 order by id"));
        assertEquals("-1", v.Digilib_Links("select nothing from nowhere"));
        pointAtNoServer();
        assertEquals("-1", v.Digilib_Links("select name from d2 order by id"));
    }

    @Test
    public void createReportNewReplacesOlderFile() throws IOException {
        v.glbObj.filepath = cwd.resolve("reports").toString();
        v.glbObj.htmlPath = v.glbObj.filepath + "/r.html";
        v.create_report_new("<p>old</p>");
        assertEquals(v.glbObj.htmlPath, v.create_report_new("<p>new</p>"));
        // trim allows for whitespace the writer may add around the content.
        assertEquals("<p>new</p>", Files.readString(Path.of(v.glbObj.htmlPath)).trim());
    }

    @Test
    public void downloadFileCopiesMissesOrKeepsLocal() throws IOException {
        // Bytes 0, 255 and a newline show that the copy is byte-exact rather than passed through
        // text.
        byte[] bytes = {0, 1, 2, (byte) 255, '\n', 'x'};
        Files.createDirectories(root.resolve("var/trueguide/pic"));
        Files.write(root.resolve("var/trueguide/pic/a.bin"), bytes);
        File got = v.Download_File("/var/trueguide/pic/a.bin", "dl/a.bin");
        assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
        pointAtNoServer();
        assertNull(v.Download_File("/var/trueguide/pic/a.bin", "dl/b.bin"));
        pointAtServer();
        // A missing server file makes the server fail, so the result is null.
        assertNull(v.Download_File("/var/trueguide/pic/none.bin", "dl/none.bin"));
        Files.writeString(cwd.resolve("dl/mine.bin"), "mine");
        // With view_material set and a local file already present, that file is returned unchanged
        // instead of being fetched.
        v.glbObj.view_material = true;
        got = v.Download_File("/var/trueguide/pic/a.bin", "dl/mine.bin");
        assertEquals("mine", Files.readString(got.toPath()));
    }

    @Test
    public void uploadAndExec2RunsLinesAndReportsFailures() throws IOException {
        table("u0", 0);
        Path sql = cwd.resolve("up.sql");
        // The server runs each non-blank line as one statement: two inserts succeed, the blank
        // line is skipped and the bogus line fails.
        Files.writeString(sql, "insert into u0 values (1, 'a')\n\nbogus line\ninsert into u0 values (2, 'b')\n");
        File errors = v.upload_and_exec2(sql.toString());
        // For a query, non_select returns the first column of the first row.
        assertEquals("2", v.non_select("select count(*) from u0"));
        List<String> lines = Files.readAllLines(errors.toPath());
        assertEquals(1, lines.size());
        // ins_err.txt holds one "line : message" entry per failed statement.
        assertTrue(lines.get(0).startsWith("bogus line : "));
    }
}
