/*
 * Reads a baseline schema from a JSON file, reads the table and column names of a live database
 * through JDBC, and reports where the live database falls short. main loads the baseline and
 * connection settings, collects the information_schema rows into a multi-value map keyed by table,
 * and passes both to Compare. Compare first reports each baseline table missing from the target,
 * with its create SQL and any partition-cleanup insert. It then reports each baseline column
 * missing from a shared table, with an alter statement cut from the baseline create SQL. Reports
 * and generated SQL go to the error stream, which main redirects to a log file, while short
 * English notices go to standard output.
 */
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.map.MultiValueMap;

public class CompareDB {
    public static void main(String[] args) throws IOException {
        //设置err日志指定输出路径
        System.setErr(new PrintStream(new File("/slview/localdbdatajson/DBCompareResult.log")));
        ObjectMapper objectMapper = new ObjectMapper();
        //读取基准库本地数据库数据BaseDBINFO.json文件并转成map对象
        File baseFile = new File("/slview/localdbdatajson/BaseDBINFO.json");
        BufferedReader baseFilebuff = new BufferedReader(new FileReader(baseFile));
        // The baseline is a raw map of maps. Compare reads the keys localdbdata, localdbcreattbsql
        // and partitioninfo from it, and each of these is keyed by table name.
        HashMap baseDBInfo = objectMapper.readValue(baseFilebuff, HashMap.class);
        //读取jdbc.properties配置文件
        Properties props = new Properties();
        InputStream in = CompareDB.class.getResourceAsStream("/jdbc.properties");
        // Loaded outside the try, so a missing jdbc.properties or a failed read ends main with the
        // exception instead of a logged stack trace.
        props.load(in);
        // 加载驱动，创建连接
        Connection conn = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            Class.forName(props.getProperty("jdbc_driverClassName"));
            String url = props.getProperty("jdbc_url");
            String user = props.getProperty("jdbc_username");
            String password = props.getProperty("jdbc_password");
            conn = DriverManager.getConnection(url, user, password);
            System.out.println("The connection to the database was successful!!!");
            System.out.println("==================================== The data comparison start ====================================");
            // 创建执行SQL的对象
            st = conn.createStatement();
            // Only names are fetched, so column types are never compared. There is no ORDER BY, so
            // rows come back in whatever order the server returns them.
            String sql = "SELECT table_name,column_name FROM information_schema.columns WHERE table_schema='"+props.getProperty("db_name")+"'";
            // 执行SQL()将返回的结果集放入结果集当中
            rs = st.executeQuery(sql);
            MultiValueMap multiValueMap = new MultiValueMap();
            while(rs.next()) {
                // put appends to the table's collection instead of replacing it, so each key
                // collects all its column names in row order. That order matters because Compare
                // first compares the whole list as a string.
                multiValueMap.put(rs.getString(1), rs.getString(2));
            }
            Compare(baseDBInfo, multiValueMap);
            System.out.println("==================================== The data comparison end ====================================");
            System.out.println("================= The log is written to /slview/localdbdatajson/DBCompareResult.log !!! =================");
        }catch (Exception e) {
            e.printStackTrace();
        } finally{
            // Resources are closed in reverse order of opening, each in its own try, so a failed
            // close still lets the others close.
            if (rs!=null){
                try {
                    rs.close();
                    rs = null;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (st!=null){
                try {
                    st.close();
                    st = null;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if(conn!=null){
                try{
                    conn.close();
                    conn = null;
                }catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Nothing is executed against the database; SQL is only printed. Every check starts from the
     * baseline's table keys, so tables and columns that exist only in the target are never
     * reported.
     */
    private static void Compare(HashMap baseDBInfo, MultiValueMap multiValueMap) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        Map localDBData = (Map) baseDBInfo.get("localdbdata");
        Map localDBCreatTableInfo = (Map) baseDBInfo.get("localdbcreattbsql");
        Map localDBpartitionInfo = (Map) baseDBInfo.get("partitioninfo");
        Boolean contain = false;
        //遍历基准库本地库的表名是否存在不存在打印
        for (Object o : localDBData.keySet()) {
            if (!multiValueMap.containsKey(o)) {
                System.err.println("#目标数据库缺少的表名为：" + o);
                // Every missing table needs a create-SQL entry. A null here fails at toString, and
                // the exception reaches main's catch and ends the comparison.
                Object createtbsql = localDBCreatTableInfo.get(o);
                System.err.println("#建表sql:");
                System.out.println("#The target database missing table is: " + o);
                String creatbStr = "";
                creatbStr = createtbsql.toString();
                if (creatbStr.contains("/*!50100")){
                    String[] creatPartStr = creatbStr.split("\\/\\*!50100");
                    String partStrs = creatPartStr[1];
                    String[] partStr = partStrs.split(",");
                    String partSql1 = partStr[0];
                    // The text before the first comma must span at least two lines, or reading
                    // partSQL[1] throws.
                    String[] partSQL = partSql1.split("\\n");
                    String partSql2 = partSQL[0];


                    String partSql3 = partSQL[1];
                    String[] partSqls3 = partSql3.split("ENGINE");
                    String partSql4 = partSqls3[0];
                    String crePartSql1 = creatPartStr[0];
                    System.err.println(crePartSql1);
                    System.err.println(partSql2);
                    System.err.println(partSql4+");");
                }else{
                    System.err.println(createtbsql+";");
                }
                String[] splitStr = creatbStr.split("\\n");
                int num = 1;
                for (String column : splitStr) {
                   // num lets only the first line mentioning PARTITION start the cleanup lookup,
                   // so at most one insert is printed per table.
                   if (column.contains("PARTITION") && num == 1){
                       num++;
                       String newA = "";
                       String[] newB = new String[0];
                       Object parvalue =  localDBpartitionInfo.get(o);
                       // When the exact name has no entry, a second key is built from the first
                       // underscore segment upper-cased plus the next one or two segments.
                       // 'tb_kpi_day' becomes 'TB_kpi_day' and 'tb_kpi' becomes 'TB_kpi'. With
                       // four or more segments only the second is kept, so 'a_b_c_d' becomes
                       // 'A_b'.
                       if (null == parvalue){
                           newA = o.toString();
                           if (newA.contains("_")){
                               newB = newA.split("_");
                               int len = newB.length;
                               newA = newB[0].toUpperCase();
                               if (len == 3){
                                   newA = newA + "_" + newB[1] + "_" + newB[2];
                               }else {
                                   newA = newA + "_" + newB[1];
                               }
                               parvalue = localDBpartitionInfo.get(newA);
                           }
                        }
                        if (null != parvalue){
                            // The entry is a comma list whose fourth, fifth and sixth fields fill
                            // the insert, so it needs at least six fields. For table tbl and
                            // 'x,y,z,30,1,log' the values are ('tbl','30','1','log').
                            String parVStr = parvalue.toString();
                            String[] partSpStr = parVStr.split(",");
                            String tbname = (String) o;
                            String holdDays = partSpStr[3];
                            String PartitionType = partSpStr[4];
                            String DataDesc = partSpStr[5];
                            String insertSql = "INSERT INTO partitioncleancfg(table_name,HoldDays,PartitionType,DataDesc) VALUES('"+ tbname +"','"+holdDays+"','"+PartitionType+"','"+DataDesc +"')";
                            System.err.println("#该表需要分区设置,sql为：");
                            System.err.println(insertSql+";");
                        }
                   }
                }
            }
        }

        //遍历基准库本地库的字段名，是否存在不存在打印
        for (Object o : localDBData.keySet()) {
            // Tables missing from the target are skipped here by the null check. The quick check
            // compares toString forms, so the same columns in another order still reach the
            // per-column check, which then finds nothing missing.
            contain = multiValueMap.containsKey(o);
            if (contain) {
                contain = localDBData.get(o).toString().equals(multiValueMap.get(o).toString());
            }
            if (multiValueMap.get(o) != null && contain == false) {
                String baseColumnList = localDBData.get(o).toString();
                String targetColumnList = multiValueMap.get(o).toString();
                // Splitting the list text on commas leaves the opening bracket on the first item
                // and the closing one on the last: '[id, name]' gives '[id' and ' name]'.
                String[] baseItems = baseColumnList.split(",");
                String[] targetItems = targetColumnList.split(",");
                HashMap<Object, Object> baseColumns = new HashMap<>();
                HashMap<Object, Object> targetColumns = new HashMap<>();
                for (String b : baseItems) {
                    // Full-width spaces are removed and the item trimmed before brackets are
                    // stripped. A lone item such as '[id]' loses both brackets, and an item
                    // starting with two brackets loses both of them.
                    b = b.replaceAll("　", "").trim();
                    String ss = "";
                    if (b.contains("]") && b.contains("[")) {
                        ss = b.substring(0, b.length() - 1);
                        ss = ss.substring(1, ss.length());
                        baseColumns.put(ss, null);
                    } else if (b.contains("]")) {
                        ss = b.substring(0, b.length() - 1);
                        baseColumns.put(ss, null);
                    } else if (b.contains("[")) {
                        ss = b.substring(1, b.length());
                        if (ss.contains("[")) {
                            ss = ss.substring(1, ss.length());
                        }
                        baseColumns.put(ss, null);
                    } else {
                        baseColumns.put(b, null);
                    }
                }
                // Target items carry a bracket at either end, both on the item of a one-column table.
                for (String d : targetItems) {
                    d = d.replaceAll("　", "").trim();
                    String sss = "";
                    if (d.contains("]")) {
                        sss = d.substring(d.contains("[") ? 1 : 0, d.length() - 1);
                        targetColumns.put(sss, null);
                    } else if (d.contains("[")) {
                        sss = d.substring(1, d.length());
                        targetColumns.put(sss, null);
                    } else {
                        targetColumns.put(d, null);
                    }
                }
                // The maps serve as sets, so duplicate names collapse and missing columns come out
                // in hash order. For each missing column, every line of the table's create SQL is
                // scanned for its definition.
                for (Object e : baseColumns.keySet()) {
                    if (targetColumns.containsKey(e) == false) {
                        System.err.println("#目标数据库<<" + o + ">>表缺字段: " + e);
                        Object createtbsql2 = localDBCreatTableInfo.get(o);
                        String cretbStr = createtbsql2.toString();
                        String[] str = cretbStr.split("\\n");
                        for (String column : str) {
                            String insertCLSql = "";
                            String substring = null;
                            String clo1 = e.toString();
                            String trimStr = clo1.trim();
                            // A name that still holds a bracket is matched with that bracket
                            // removed. The unchanged name is also tried below.
                            if (trimStr.contains("[")) {
                                String Str = trimStr.substring(1, trimStr.length());
                                String clo2 = "`" + Str + "`";
                                boolean b = column.startsWith(clo2, 2);
                                if (b) {
                                    insertCLSql = "alter table " + o + " add" + column;
                                    if (insertCLSql.endsWith(",")) {
                                        substring = insertCLSql.substring(0, insertCLSql.length() - 1);
                                    } else {
                                        substring = insertCLSql;
                                    }
                                    if (null != substring) {
                                        System.err.println("#添加字段sql:");
                                        System.err.println(substring + ";");
                                    }
                                }
                            } else if (trimStr.contains("]")) {
                                String Str = trimStr.substring(0, trimStr.length() - 1);
                                String clo2 = "`" + Str + "`";
                                boolean b = column.startsWith(clo2, 2);
                                if (b) {
                                    insertCLSql = "alter table " + o + " add" + column;
                                    if (insertCLSql.endsWith(",")) {
                                        substring = insertCLSql.substring(0, insertCLSql.length() - 1);
                                    } else {
                                        substring = insertCLSql;
                                    }
                                    if (null != substring) {
                                        System.err.println("#添加字段sql:");
                                        System.err.println(substring + ";");
                                    }
                                }
                            }
                            String clo2 = "`" + trimStr + "`";
                            // Definition lines are expected to hold two characters of indentation
                            // and then the backquoted name, so the match starts at offset 2. For '
                            // `age` int(11) DEFAULT NULL,' in table user, this prints 'alter table
                            // user add  `age` int(11) DEFAULT NULL;'. The indentation supplies the
                            // space after add, and the trailing comma is dropped.
                            boolean b = column.startsWith(clo2, 2);
                            if (b) {
                                insertCLSql = "alter table " + o + " add" + column;
                                if (insertCLSql.endsWith(",")) {
                                    substring = insertCLSql.substring(0, insertCLSql.length() - 1);
                                } else {
                                    substring = insertCLSql;
                                }
                                if (null != substring) {
                                    System.err.println("#添加字段sql:");
                                    System.err.println(substring + ";");
                                }
                            }
                        }
                        // Printed once per missing column, whether or not a definition line
                        // matched, so an unmatched column gets this notice but no alter statement.
                        System.out.println("#The target database <<" + o + ">> missing column is: " + e);
                    }
                }
            }
        }

    }
}
