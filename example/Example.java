// Runs each ValviVio job once against the stand-in server (see README) and prints its result.
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import valvivio.ValviVio;

public class Example {
    public static void main(String[] args) throws Exception {
        ValviVio v = new ValviVio();
        System.out.println("non_select create: " + v.non_select("create table if not exists city(id int, name varchar(40))"));
        System.out.println("non_select insert: " + v.non_select("insert into city values (1, 'Pune'), (2, 'Agra')"));
        // get_generic_ex takes its query from glbObj.tlvStr2, not from its argument, and leaves
        // the rows in glbObj.genMap as one list per column number.
        v.glbObj.tlvStr2 = "select id, name from city order by id";
        v.get_generic_ex("");
        System.out.println("get_generic_ex genMap: " + v.glbObj.genMap);
        System.out.println("Digilib_Links: " + v.Digilib_Links("select name from city order by id"));
        // create_report_new writes the page to glbObj.htmlPath and returns that path, which is
        // read back below.
        v.glbObj.filepath = "report";
        v.glbObj.htmlPath = "report/city.html";
        String html = v.create_report_new("<html><body>" + v.glbObj.genMap + "</body></html>");
        System.out.println("create_report_new: " + html + ": " + Files.readString(Path.of(html)));
        // Each line is run as its own statement; this program never creates table town, so the
        // second line is expected to fail and be listed in ins_err.txt.
        Files.writeString(Path.of("cities.sql"), "insert into city values (3, 'Goa')\ninsert into town values (4)\n");
        File errors = v.upload_and_exec2("cities.sql");
        System.out.println("upload_and_exec2 ins_err.txt: " + Files.readString(errors.toPath()));
        // Uploaded files are stored under /var/trueguide/pic, so this fetches back the file just
        // sent.
        File copy = v.Download_File("/var/trueguide/pic/cities.sql", "downloaded/cities.sql");
        System.out.println("Download_File " + copy + ": " + Files.readString(copy.toPath()));
    }
}
