/*
 * Sends requests through a TrueGuideLibrary client and reads its replies, using a GlobalSpace as
 * the shared parameter block. Each operation first sets glbObj.req_type and glbObj.tlvStr, then
 * calls do_all_network and reads log.rcv_buff or log.error_code, which the code sets to 2 when a
 * call throws. Query calls switch log.delim to "\^" while parsing and set it back to "\.".
 * get_generic_ex pages through the query in tlvStr2, filling genMap column by column. On the first
 * page it consults opt_map through isOptimised, which also picks the ListMap that later pages
 * write into.
 */
package valvivio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import trueguidelibrary.TrueGuideLibrary;

public class ValviVio {

    public TrueGuideLibrary log = null;
    public GlobalSpace glbObj = null;
    /**
     * Column lists for the current screen and uid, chosen by isOptimised and filled by
     * get_generic_data_ex; null when screen or uid is empty.
     */
    Map<String, List> ListMap = null;

    public ValviVio() {
        this.log = new TrueGuideLibrary();
        this.glbObj = new GlobalSpace();
    }

    /**
     * Sends q as one request and returns the raw reply text, or "-1" when the call throws.
     */
    public String Digilib_Links(String q) {
        glbObj.req_type = 0x11e;
        glbObj.tlvStr = q;
        log.delim = "\\^";
        try {
            do_all_network();
            System.out.println(" this.glbObj.inc_value=" + log.rcv_buff);
        } catch (IOException ex) {
            Logger.getLogger(ValviVio.class.getName()).log(Level.SEVERE, null, ex);
            log.error_code = 2;
        }
        if (log.error_code == 2) {
            return "-1";
        }
        System.out.println("l1=>" + log.rcv_buff);
        log.delim = "\\.";
        return log.rcv_buff;
    }

   /**
    * Sends two requests, the second carrying path, then uploads the file at path and fetches the
    * server's ins_err.txt into the working directory. Returns null if an upload step throws;
    * otherwise returns the downloaded file, which is null when the download fails.
    */
   public File upload_and_exec2(String path) {
        try {
            glbObj.req_type = 0x3f0;
            glbObj.tlvStr = "";
            do_all_network();
            glbObj.req_type = 0x22d;
            glbObj.tlvStr = path;
            do_all_network();
            log.sendImage(100, path);
        } catch (IOException ex) {
            Logger.getLogger(ValviVio.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        File DFile = null;
        try {
            DFile = Download_File("/var/trueguide/pic/ins_err.txt", "ins_err.txt");
        } catch (IOException ex) {
            Logger.getLogger(ValviVio.class.getName()).log(Level.SEVERE, null, ex);
        }
        return DFile;
    }

     /**
      * Downloads server_path to localpath under the working directory and returns the local file,
      * or null when the transfer sets error_code to 2.
      */
     public File Download_File(String server_path, String localpath) throws IOException {

        glbObj.req_type = 0x22e;
        glbObj.tlvStr = server_path;
        Path pathToFile = Paths.get(getCwd() + "/" + localpath);
        try {
            Files.createDirectories(pathToFile.getParent());
            // Without view_material any local copy is deleted, so a fresh copy is always fetched;
            // with it, an existing copy is returned at once and no request is sent.
            if (!this.glbObj.view_material) {
                Files.deleteIfExists(pathToFile);
            }
            String path = pathToFile.toAbsolutePath().toString();
            boolean chk = log.checkIfFileExists(path);
            if (chk && this.glbObj.view_material) {
                return pathToFile.toAbsolutePath().toFile();
            }
            Files.createFile(pathToFile);
            System.out.println("working======" + pathToFile);
            // skip_comp is set only for this transfer and is cleared right after it, even when the
            // transfer fails.
            log.skip_comp = true;
            do_all_network();
        } catch (IOException ex) {
            Logger.getLogger(ValviVio.class.getName()).log(Level.SEVERE, null, ex);
            log.error_code = 2;
        }
        log.skip_comp = false;
        if (log.error_code == 2) {
            return null;
        }
        try {
            // Hands the local path to the library to store the received data; a failure here is
            // only logged and the path is still returned.
            log.save_image_replace(559, getCwd() + "/" + localpath);
        } catch (IOException ex) {
            Logger.getLogger(ValviVio.class.getName()).log(Level.SEVERE, null, ex);
        }
        return pathToFile.toAbsolutePath().toFile();
    }

    public String getCwd() {
        return System.getProperty("user.dir");
    }

    /**
     * Fetches every row of the query in glbObj.tlvStr2 in pages of req_count rows and always
     * returns true. An empty loadType clears genMap first, so results start fresh.
     */
    public boolean get_generic_ex(String loadType) {
        this.glbObj.from_row = 0;
        int ret = 0;
        // A nonzero cust_count sets the page size for this call only, because it is reset to 0
        // right after; otherwise each page holds 300 rows.
        if (this.glbObj.cust_count == 0) {
            this.glbObj.req_count = 300;
        } else {
            this.glbObj.req_count = this.glbObj.cust_count;
        }
        this.glbObj.cust_count = 0;

        if (loadType.isEmpty()) {
            this.glbObj.genMap.clear();
        }
        this.glbObj.to_row = (this.glbObj.from_row + this.glbObj.req_count);
        boolean firstPage = true;
        glbObj.frec = 0;
        // fetch page by page until a page comes back short
        while (true) {
            get_generic_data_ex(firstPage, loadType);

            firstPage = false;
            // Example with 300 rows per page: the first page 0..300 returns 300 rows, so the
            // window moves to 300..600 and frec becomes 300. A second page of 120 rows is short
            // and ends the loop, with frec still 300.
            this.glbObj.from_row = this.glbObj.to_row;
            this.glbObj.to_row = (this.glbObj.from_row + this.glbObj.req_count);
            // The count comes from the last record tag in the reply. A thrown call sets rcv_buff
            // to null, which counts as 0 and ends the loop.
            this.glbObj.Recs = (ret = getRecordCount(log.rcv_buff));
            this.glbObj.tot_rec += this.glbObj.req_count;
            if (ret < this.glbObj.req_count) {
                this.glbObj.tot_rec = 0;
                // error_code is reset to 0 only when an earlier page was full, that is, when frec
                // is above 0.
                if (glbObj.frec > 0) {
                    log.error_code = 0;
                }
                log.delim = "\\.";
                return true;
            }
            this.glbObj.frec += ret;
        }
    }

       /**
        * Writes htmlStr to glbObj.htmlPath, replacing any existing file, and returns that path
        * even if the writer could not be opened.
        */
       public String create_report_new(String htmlStr) {
        File file = new File(this.glbObj.htmlPath);
        if (file.exists()) {
            file.delete();
        }
        PrintWriter writer = get_writer_stream();
        if (writer == null) {
            return this.glbObj.htmlPath;
        }
        writer.println(htmlStr);
        writer.close();
        return this.glbObj.htmlPath;
    }

    /**
     * Creates the glbObj.filepath directory if needed and opens htmlPath as UTF-8. Returns null if
     * htmlPath already exists or cannot be opened.
     */
    public PrintWriter get_writer_stream() {
        File file = new File(this.glbObj.filepath);
        if (!file.exists()) {
            file.mkdirs();
        }
        File htmlFile = new File(this.glbObj.htmlPath);
        if (htmlFile.exists()) {
            return null;
        }
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(this.glbObj.htmlPath, "utf-8");
        } catch (FileNotFoundException ex) {
            Logger.getLogger(ValviVio.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(ValviVio.class.getName()).log(Level.SEVERE, null, ex);
        }
        return writer;
    }

    /**
     * Resets error_code before each call so that a stale failure is not read afterwards; callers
     * check it once the call returns. tlvStr must be non-null because its length is sent with it.
     */
    public boolean do_all_network() throws IOException {
        this.log.error_code = 0;
        this.log.performFulloperation(this.glbObj.req_type, this.glbObj.tlvStr.length(), this.glbObj.tlvStr);
        return true;
    }

     /**
      * Sends q as a request and returns the first value of column 1 in the reply, or "-1" when the
      * call throws or that column is empty.
      */
     public String non_select(String q) {
        glbObj.req_type = 0x2ca;
        glbObj.tlvStr = q;
        log.delim = "\\^";
        try {
            do_all_network();
            System.out.println(" this.glbObj.inc_value=" + log.rcv_buff);
        } catch (IOException ex) {
            Logger.getLogger(ValviVio.class.getName()).log(Level.SEVERE, null, ex);
            log.error_code = 2;
        }
        if (log.error_code == 2) {
            return "-1";
        }
        List l1 = log.GetValuesFromTbl("X^1_1");
        System.out.println("l1=>" + l1);
        log.delim = "\\.";
        if (l1 != null && l1.size() > 0) {
            return l1.get(0).toString();
        } else {
            return "-1";
        }
    }

    /**
     * Fetches one page into genMap. On the first page it instead returns at once with error_code 0
     * when isOptimised reports the cache complete.
     */
    private void get_generic_data_ex(boolean firstPage, String loadType) {
        String tlvStr = "";
        // the cache answers the first page alone; later pages are fetched
        boolean optimised = firstPage && isOptimised();
        if (optimised) {
            this.log.error_code = 0;
            return;
        }
        this.glbObj.req_type = 0x2c5;
        if (loadType.isEmpty()) {
            // Appends limit and offset to the stored query; a non-empty loadType sends an empty
            // payload instead.
            tlvStr = this.glbObj.tlvStr2 + "  limit  " + this.glbObj.req_count + " offset " + this.glbObj.from_row;
        }
        this.glbObj.tlvStr = tlvStr;
        this.log.delim = "\\^";
        try {
            do_all_network();
        } catch (IOException ex) {
            this.log.error_code = 2;
            this.log.rcv_buff = null;
        }
        // On failure screen and uid are cleared, so the next isOptimised call uses no cache.
        if (this.log.error_code != 0) {
            glbObj.screen = "";
            glbObj.uid = "";
            this.log.delim = "\\.";
            return;
        }
        int rec_len = 0;
        List l1 = this.log.GetValuesFromTbl("X^1_1");
        int i = 0;
        // Column 1 must hold values before any columns are read. rec_len, the column count, is
        // also stored under "records" so that isOptimised can later check whether the cache is
        // complete.
        if ((l1 != null) && (l1.size() > 0) && loadType.isEmpty()) {
            rec_len = getRecLen(this.log.rcv_buff);
            if (ListMap != null) {
                List x = new ArrayList();
                x.add(rec_len + "");
                ListMap.put("records", x);
            }
            if (loadType.isEmpty()) {
                String arg = "";
                List tmpL = null;

                // append each column's values to genMap, keyed by column number
                for (int z = 1; z <= rec_len; z++) {
                    arg = "X^" + z + "_" + z;
                    tmpL = this.log.GetValuesFromTbl(arg);
                    // A missing column stops the page, so earlier columns of this page stay
                    // appended and later ones do not.
                    if (tmpL == null) {
                        this.log.delim = "\\.";
                        return;
                    }
                    ArrayList lst = this.glbObj.genMap.get(z + "");
                    if (lst == null) {
                        lst = new ArrayList();
                        this.glbObj.genMap.put(z + "", lst);
                    }
                    for (i = 0; i < tmpL.size(); i++) {
                        lst.add(tmpL.get(i).toString());
                    }
                    if (ListMap != null) {
                        // ListMap holds the same list objects as genMap, so rows that later pages
                        // append to genMap also show in the cache.
                        ListMap.put(z + "", lst);
                    }
                }
                this.log.delim = "\\.";
                return;
            }

        }
        this.log.delim = "\\.";
    }

    // reads the column count from the last field tag of the first record
    private int getRecLen(String reply) {
        // Example: if the text before "&record#2" ends with the field "2_5#abc", the tag splits
        // into "2" and "5" and 5 is returned; any other shape gives 0.
        if (reply != null && !reply.isEmpty()) {

            String[] split = reply.split("&record#2");

            String pr = split[0];
            String[] sp = pr.split("&");
            if (sp == null) {
                return 0;
            }
            String last = sp[sp.length - 1];

            String[] splitx = last.split("#", -1);

            if (splitx.length != 2) {
                return 0;
            }
            String[] splity = splitx[0].split("_");
            if (splity.length != 2) {
                return 0;
            }
            return Integer.parseInt(splity[1]);
        } else {
            return 0;
        }
    }

    /**
     * Returns true when the cache for glbObj.screen and glbObj.uid is complete. It points ListMap
     * at that key's entry, or leaves it null when screen or uid is empty.
     */
    public boolean isOptimised() {
        String screen = "";
        String uid = "";
        Map<String, Map<String, List>> screenMap = null;
        Map<String, List> ListMapTmp = null;
        this.ListMap = null;
        if (!this.glbObj.screen.isEmpty() && !this.glbObj.uid.isEmpty()) {
            screen = this.glbObj.screen;
            uid = this.glbObj.uid;
        }

        if (!screen.isEmpty() && !uid.isEmpty()) {
            // check whether this screen and uid already have cached data
            screenMap = this.glbObj.opt_map.get(screen);
            if (screenMap != null) {
                ListMapTmp = screenMap.get(uid);
            } else {
                screenMap = new HashMap<String, Map<String, List>>();
                this.glbObj.opt_map.put(screen, screenMap);
            }
            // A new key gets an empty map for the fetch that follows to fill, so this call reports
            // a miss.
            if (ListMapTmp == null) {
                ListMapTmp = new HashMap<String, List>();
                screenMap.put(uid, ListMapTmp);
                this.ListMap = ListMapTmp;
                return false;
            } else {
                this.ListMap = ListMapTmp;
            }
            int sz = ListMap.size();
            if (sz > 0) {
                List r = ListMap.get("records");
                int cnt = 0;
                if (r != null) {
                    cnt = Integer.parseInt(r.get(0).toString());
                }
                // Complete means one entry per column plus the "records" entry. For example,
                // records "4" with keys records and 1 to 4 gives size 5, and 5 - 1 == 4.
                if (sz - 1 == cnt) {
                    return true;
                }
                // An incomplete entry is emptied and its screen is mapped to null, so the next
                // call for that screen starts a new map.
                this.ListMap.clear();
                screenMap.put(uid, null);
                this.glbObj.opt_map.put(screen, null);
            }

        }
        return false;
    }

    /**
     * Reads the number after the last "record#" tag, so "...&record#7&..." gives 7. Returns 0 for
     * null or a reply containing ErrorCode, and -1 when no record tag appears.
     */
    public static int getRecordCount(String reply) {

        int rec_no = -1;
        if (reply != null && !reply.contains("ErrorCode")) {
            int r = reply.lastIndexOf("record");
            if (r != -1) {
                String y = reply.substring(r);
                String[] split = y.split("&");
                String[] split1 = split[0].split("#");
                rec_no = Integer.parseInt(split1[1]);
            }
            return rec_no;
        }
        return 0;
    }

}
