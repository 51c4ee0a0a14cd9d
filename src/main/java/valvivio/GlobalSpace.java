/*
 * Holds the mutable state that one ValviVio instance reads and writes between calls. This covers
 * the request code and payload sent to the server, the paging counters used while rows are
 * fetched, the per-column results, and user, session and profile strings. Only opt_map is static,
 * so its cache is shared by every instance.
 */
package valvivio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalSpace {

    /**
     * Paging window: from_row is the offset of the next page and to_row is from_row plus
     * req_count. A nonzero cust_count overrides the default page size for one fetch.
     */
    public int from_row = 0;
    int cust_count = 0;
    int req_count = 0;
    int to_row = 0;
    /**
     * Column values keyed by column number as a string, "1" upward; each page appends to the same
     * lists.
     */
    public Map<String, ArrayList> genMap = new HashMap<String, ArrayList>();
    int frec = 0;
    int Recs = 0;
    int tot_rec = 0;
    int req_type;
    public String roleid;
    public String username = "";
    public String userid = "";
    public String supassword = "";
    public String support_usrid = "";
    public String support_usrname = "";
    public String cust_super_password = "";
    public String depsuperpasswd = "";
    public String tlvStr2 = "";
    /**
     * Must be set before do_all_network, which calls length() on it.
     */
    public String  tlvStr = null;
    public String screen = "";
    public String uid = "";
    public String type = "";
    public boolean view_material = false;
    /**
     * Cache keyed by screen, then uid, then column number or "records".
     */
    public static Map<String, Map<String,Map<String,List>>> opt_map = new HashMap<String, Map<String,Map<String,List>>>();
    public boolean macid_detect = true;
    public boolean su = false;

	public String ctrl_teacher_contact_no = "";
	public String teacher_dob = "";
	public String teacher_gender = "";
	public String ctrl_teacher_mobno = "";
	public String ctrl_teacher_passwd = "";
	public String ctrl_teacher_staff_type = "";
	public String ctrl_teacher_join_dt = "";
	public String ctrl_stat_cur = "";
	public String ctrl_teacher_user_name = "";
	public String ctrl_teacher_userid = "";
	public String hrms_staff_profid_cur = "";
        public String Operation = "";
        public String instid = ""; 
        public String filepath="";
        public String  htmlPath = "";
        public String  version_local="";
        public String  version_remote="";
        public boolean  ver= false;
        
        public List tele_id_lst = new ArrayList();
        public List tele_name_lst = new ArrayList();
        
         public List mkt_id_lst = new ArrayList();
        public List mkt_name_lst = new ArrayList();
        
}
