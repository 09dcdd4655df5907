/*
 * Integration tests for the terminal polling endpoint, which answers one request per serial
 * number. Rows in termdef register terminals, and rows in commandq queue their commands. Each poll
 * should hand out the next pending command, mark it executed with a timestamp and note the
 * terminal's access. It answers OK once nothing is pending.
 */
package ConnectionHandling.app;

import static ConnectionHandling.app.IntegrationSupport.execute;
import static ConnectionHandling.app.IntegrationSupport.get;
import static ConnectionHandling.app.IntegrationSupport.queryString;
import static ConnectionHandling.app.IntegrationSupport.together;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TerminalPollingIT {

    /**
     * Running on both sides of every test clears leftovers from an aborted run as well as this
     * test's own rows.
     */
    @Before
    @After
    public void removeTestRows() throws Exception {
        execute("delete from termdef where termnr like 'IT-TERM-%'");
        execute("delete from commandq where sn like 'IT-TERM-%'");
    }

    @Test
    public void registeredTerminalGetsItsCommandsInJobOrderThenOK() throws Exception {
        execute("insert into termdef (termnr) values ('IT-TERM-1')");
        // Job 8 is inserted before job 3, yet job 3 is expected first, so commands must come out
        // by job id.
        execute("insert into commandq (sn, jobid, command1) values (?, ?, ?)", "IT-TERM-1", 8, "C:8:INFO");
        // Command1 ends with a space and command2 is appended to it in the expected answer.
        execute("insert into commandq (sn, jobid, command1, command2) values (?, ?, ?, ?)",
                "IT-TERM-1", 3, "C:3:DATA UPDATE USERINFO ", "PIN=1\tName=Ann");

        assertEquals("C:3:DATA UPDATE USERINFO PIN=1\tName=Ann", get("/iclock/getrequest?SN=IT-TERM-1", null));
        assertEquals("C:8:INFO", get("/iclock/getrequest?SN=IT-TERM-1", null));
        // With the queue drained, the same poll answers OK.
        assertEquals("OK", get("/iclock/getrequest?SN=IT-TERM-1", null));

        // Every row of this terminal must end up with executed 'T' and a set exec_ts.
        assertEquals("0", queryString("select count(*) from commandq where sn='IT-TERM-1' and (executed<>'T' or exec_ts is null)"));
        // The poll must also have set the terminal's last access.
        assertNotNull(queryString("select l_access from termdef where termnr='IT-TERM-1'"));
    }

    @Test
    public void onlyOwnPendingCommandsAreHandedOutAndOnlyToRegisteredTerminals() throws Exception {
        execute("insert into termdef (termnr) values ('IT-TERM-2')");
        // This row belongs to an unregistered serial and must not reach IT-TERM-2.
        execute("insert into commandq (sn, jobid, command1) values ('IT-TERM-3', 1, 'C:1:OTHER')");
        // Already executed, so it must not be handed out again.
        execute("insert into commandq (sn, jobid, executed, command1) values ('IT-TERM-2', 1, 'T', 'C:1:DONE')");

        assertEquals("OK", get("/iclock/getrequest?SN=IT-TERM-2", null));
        // An unregistered serial gets C:0:CHECK instead of commands.
        assertEquals("C:0:CHECK", get("/iclock/getrequest?SN=IT-TERM-NOPE", null));
    }

    @Test
    public void terminalsPollingAtTheSameTimeEachGetTheirOwnCommand() throws Exception {
        List<String> commands = new ArrayList<>();
        List<Callable<String>> polls = new ArrayList<>();
        // Serials 10 to 19 each queue a command naming themselves, so a command delivered to the
        // wrong terminal shows in the ordered comparison.
        for (int i = 10; i < 20; i++) {
            String sn = "IT-TERM-" + i;
            execute("insert into termdef (termnr) values (?)", sn);
            execute("insert into commandq (sn, jobid, command1) values (?, 1, ?)", sn, "C:1:" + sn);
            commands.add("C:1:" + sn);
            polls.add(() -> get("/iclock/getrequest?SN=" + sn, null));
        }
        assertEquals(commands, together(polls));
    }
}
