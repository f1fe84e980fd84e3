/*
 * Tests CompareDB end to end against a live database by writing its BaseDBINFO.json input, running
 * its main method and checking the DBCompareResult.log text it produces. The input JSON has three
 * maps, each keyed by table name: expected columns, expected CREATE TABLE text, and partition
 * settings. Each test first creates the tables it needs through sql and then calls run, and
 * dropTables removes those tables after every test so the next test's CREATE TABLE statements do
 * not fail.
 */
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Runs CompareDB.main against the local MariaDB (jdbc.properties) and reads the log it writes.
public class CompareDBTest {
    /**
     * The JSON input and the log output are both read and written under this absolute directory.
     */
    static final String DIR = "/slview/localdbdatajson/";

    /**
     * The ab_log table is defined with two range partitions inside a versioned comment; the tests
     * expect the log to drop the comment markers and keep only p1.
     */
    static final String PARTITIONED = "CREATE TABLE `ab_log` (\n  `id` int(11) NOT NULL,\n  `d` date NOT NULL\n) ENGINE=InnoDB DEFAULT CHARSET=utf8\n"
            + "/*!50100 PARTITION BY RANGE (to_days(`d`))\n(PARTITION p1 VALUES LESS THAN (738000) ENGINE = InnoDB,\n"
            + " PARTITION p2 VALUES LESS THAN (739000) ENGINE = InnoDB) */";

    /**
     * Properties are reloaded for each call, and the statements run in order on one connection, so
     * the first one that fails throws and the rest are skipped.
     */
    static void sql(String... statements) throws Exception {
        Properties props = new Properties();
        props.load(CompareDBTest.class.getResourceAsStream("/jdbc.properties"));
        try (Connection conn = DriverManager.getConnection(props.getProperty("jdbc_url"), props.getProperty("jdbc_username"), props.getProperty("jdbc_password"));
             Statement st = conn.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    /**
     * Map keys must match what CompareDB reads from BaseDBINFO.json.
     */
    static String run(Map<String, Object> data, Map<String, Object> ddl, Map<String, Object> partition) throws Exception {
        Map<String, Object> base = new HashMap<>();
        base.put("localdbdata", data);
        base.put("localdbcreattbsql", ddl);
        base.put("partitioninfo", partition);
        new File(DIR).mkdirs();
        new ObjectMapper().writeValue(new File(DIR + "BaseDBINFO.json"), base);
        PrintStream err = System.err;
        try {
            CompareDB.main(new String[0]);
        } finally {
            // Whatever System.err refers to after main returns is closed, and then the saved
            // stream is put back for later tests.
            System.err.close();
            System.setErr(err);
        }
        return new String(Files.readAllBytes(Paths.get(DIR + "DBCompareResult.log")), StandardCharsets.UTF_8);
    }

    /**
     * Tables that are never created, such as cmp_missing and ab_log, are absent from this list.
     */
    @AfterEach
    void dropTables() throws Exception {
        sql("DROP TABLE IF EXISTS cmp_user", "DROP TABLE IF EXISTS cfg", "DROP TABLE IF EXISTS cmp_order", "DROP TABLE IF EXISTS cmp_one");
    }

    @Test
    void reportsMissingTablesPartitionsAndColumns() throws Exception {
        sql("CREATE TABLE cmp_user (id int NOT NULL)");
        Map<String, Object> data = new HashMap<>();
        Map<String, Object> ddl = new HashMap<>();
        Map<String, Object> partition = new HashMap<>();
        data.put("cmp_user", Arrays.asList("id", "name"));
        ddl.put("cmp_user", "CREATE TABLE `cmp_user` (\n  `id` int(11) NOT NULL,\n  `name` varchar(20) DEFAULT NULL,\n  PRIMARY KEY (`id`)\n) ENGINE=InnoDB");
        data.put("cmp_missing", Arrays.asList("id"));
        ddl.put("cmp_missing", "CREATE TABLE `cmp_missing` (\n  `id` int(11) NOT NULL\n) ENGINE=InnoDB");
        data.put("ab_log", Arrays.asList("id", "d"));
        ddl.put("ab_log", PARTITIONED);
        // The key's case differs from the table name, yet an INSERT is expected, so the lookup
        // must ignore case; the fields 30, day and access log become HoldDays, PartitionType and
        // DataDesc.
        partition.put("AB_log", "1,ab_log,d,30,day,access log");

        String log = run(data, ddl, partition);

        assertTrue(log.contains("CREATE TABLE `cmp_missing` (\n  `id` int(11) NOT NULL\n) ENGINE=InnoDB;"), log);
        assertTrue(log.contains("ENGINE=InnoDB DEFAULT CHARSET=utf8\n\n PARTITION BY RANGE (to_days(`d`))\n(PARTITION p1 VALUES LESS THAN (738000) );"), log);
        assertFalse(log.contains("PARTITION p2"), log);
        assertTrue(log.contains("INSERT INTO partitioncleancfg(table_name,HoldDays,PartitionType,DataDesc) VALUES('ab_log','30','day','access log');"), log);
        assertTrue(log.contains("alter table cmp_user add  `name` varchar(20) DEFAULT NULL;"), log);
    }

    @Test
    void columnListsAndPartitionLookupRules() throws Exception {
        // Column v exists only in the database, and cmp_order holds the same columns as the JSON
        // in a different order.
        sql("CREATE TABLE cfg (code varchar(10), v int)", "CREATE TABLE cmp_order (a int, b int)", "CREATE TABLE cmp_one (id int)");
        Map<String, Object> data = new HashMap<>();
        Map<String, Object> ddl = new HashMap<>();
        data.put("cfg", Arrays.asList("code"));
        ddl.put("cfg", "CREATE TABLE `cfg` (\n  `code` varchar(10) DEFAULT NULL\n) ENGINE=InnoDB");
        data.put("cmp_order", Arrays.asList("b", "a"));
        ddl.put("cmp_order", "CREATE TABLE `cmp_order` (\n  `b` int(11) DEFAULT NULL,\n  `a` int(11) DEFAULT NULL\n) ENGINE=InnoDB");
        data.put("cmp_one", Arrays.asList("id", "x"));
        ddl.put("cmp_one", "CREATE TABLE `cmp_one` (\n  `id` int(11) DEFAULT NULL,\n  `x` int(11) DEFAULT NULL\n) ENGINE=InnoDB");
        data.put("ab_log", Arrays.asList("id", "d"));
        ddl.put("ab_log", PARTITIONED);

        // An empty partition map still yields the trimmed partition DDL but no INSERT row.
        String log = run(data, ddl, new HashMap<String, Object>());

        assertFalse(log.contains("<<cfg>>"), log);
        assertFalse(log.contains("<<cmp_order>>"), log);
        assertFalse(log.contains("alter table cmp_one add  `id`"), log);
        assertTrue(log.contains("alter table cmp_one add  `x` int(11) DEFAULT NULL;"), log);
        assertTrue(log.contains("(PARTITION p1 VALUES LESS THAN (738000) );"), log);
        assertFalse(log.contains("INSERT INTO"), log);
    }
}
