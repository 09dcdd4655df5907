/*
 * Answers a terminal, identified by its SN parameter, with one line of text: the next command
 * queued for it, or OK when there is none. getCommand takes the unexecuted commandq row with the
 * lowest jobid, joins its parts and marks it executed. processRequest then stamps the terminal's
 * last access in termdef, and replies C:0:CHECK instead when no termdef row matches the serial.
 * The serial and the command are kept in fields of the shared servlet instance. For that reason
 * processRequest is synchronized and clears command when it finishes.
 */
package ConnectionHandling.app;

import ConnectionHandling.app.tools.Tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class getrequest extends HttpServlet {

    @Resource(name="jdbc/novachron")
    private DataSource dataSource;
    
    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;
    private Map<String,String[]> params;
    /**
     * Serial from the SN parameter. getCommand and the termdef update both key on it.
     */
    String terminalsn;
    /**
     * Starts as "OK" and is cleared after each request. getCommand returns whatever value is left
     * when no queued row exists.
     */
    String command = "OK";

    protected synchronized void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        
        cRequest = request;
        cResponse = response;
        cResponse.setContentType("text/plain");
        cResponse.setBufferSize(60000);
        getHeaderKeyMap();
        
        
        params = cRequest.getParameterMap();
        
        // The SN parameter must be present, or this line throws before any reply is written.
        terminalsn = params.get("SN")[0];
        
        try (PrintWriter out = response.getWriter()){
        	
            command = getCommand();
            // Both "no queued command" and a queued command with empty parts are answered as OK.
            if (command.isEmpty()){
            	command = "OK";
            }
            //update last access
            String timestamp = Tools.getTimeStamp();
            // The access update runs after getCommand, so a queued command is already marked
            // executed by the time an unknown serial switches the reply to C:0:CHECK.
            String sql = "update termdef set l_access=? where termnr=?";
            try (Connection conn = dataSource.getConnection();
                    PreparedStatement statement = conn.prepareStatement(sql)) {
                statement.setString(1, timestamp);
                statement.setString(2, terminalsn);
                int rows = statement.executeUpdate();
                // Zero updated rows means termdef has no terminal with this serial.
                if (rows == 0){
                    command = "C:0:CHECK";
                }
            }
            out.println(command);
        } catch (SQLException ex) {
            // A database error is logged and no reply line is written.
            Logger.getLogger(getrequest.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Cleared so that getCommand in the next request starts from an empty value.
        command = "";
    }

    /**
     * Fetches the oldest pending command for terminalsn and marks it executed with a timestamp. It
     * returns the joined command, or the field's previous value when nothing is pending.
     */
    private String getCommand() throws SQLException {
        
        try (Connection conn = dataSource.getConnection();
                Statement statement = conn.createStatement()) {
        
            // Ordering by jobid and reading only the first row hands out one command per request,
            // oldest first.
            String sql = "select * from commandq where executed=\"F\" and sn=? order by jobid";
            PreparedStatement query = conn.prepareStatement(sql);
            query.setString(1, terminalsn);
            ResultSet rs = query.executeQuery();
            String recnum = "";
            if (rs.next()) {
                recnum  = rs.getString("rec_num");
                command = rs.getString("command1");
                // Parts command2 to command20 are appended in order, with null parts skipped.
                // command1 is taken as it is.
                command = command.concat((rs.getString("command2") == null ? "" : rs.getString("command2")));
                command = command.concat((rs.getString("command3") == null ? "" : rs.getString("command3")));
                command = command.concat((rs.getString("command4") == null ? "" : rs.getString("command4")));
                command = command.concat((rs.getString("command5") == null ? "" : rs.getString("command5")));
                command = command.concat((rs.getString("command6") == null ? "" : rs.getString("command6")));
                command = command.concat((rs.getString("command7") == null ? "" : rs.getString("command7")));
                command = command.concat((rs.getString("command8") == null ? "" : rs.getString("command8")));
                command = command.concat((rs.getString("command9") == null ? "" : rs.getString("command9")));
                command = command.concat((rs.getString("command10") == null ? "" : rs.getString("command10")));
                command = command.concat((rs.getString("command11") == null ? "" : rs.getString("command11")));
                command = command.concat((rs.getString("command12") == null ? "" : rs.getString("command12")));
                command = command.concat((rs.getString("command13") == null ? "" : rs.getString("command13")));
                command = command.concat((rs.getString("command14") == null ? "" : rs.getString("command14")));
                command = command.concat((rs.getString("command15") == null ? "" : rs.getString("command15")));
                command = command.concat((rs.getString("command16") == null ? "" : rs.getString("command16")));
                command = command.concat((rs.getString("command17") == null ? "" : rs.getString("command17")));
                command = command.concat((rs.getString("command18") == null ? "" : rs.getString("command18")));
                command = command.concat((rs.getString("command19") == null ? "" : rs.getString("command19")));
                command = command.concat((rs.getString("command20") == null ? "" : rs.getString("command20")));
            }
            
            rs.close();
            query.close();
        
            // An empty recnum means no row was read, so nothing is marked executed.
            if(!recnum.isEmpty()){
                String timestamp = Tools.getTimeStamp();
                sql = "update commandq set executed= \"T\",exec_ts=\"" +  timestamp + "\" where rec_num=" + recnum;
                statement.executeUpdate(sql);
            }
        }
        return command;
    }
    
    /**
     * Unlike the lowercasing map in getClocks, header names keep their original case here. A null
     * header enumeration is caught and yields an empty map.
     */
    private Map<String, String> getHeaderKeyMap()
    {
        Map<String, String> map = new HashMap<>();
        try {
            Enumeration<String> headerNames = cRequest.getHeaderNames();
            while (headerNames.hasMoreElements())
            {
            	String key = headerNames.nextElement();
            	String value = cRequest.getHeader(key);
            	map.put(key, value);
            }
        } catch (NullPointerException ex){
            System.err.println(ex);
        }	
        return map;
    }
    
    

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST are handled identically.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>

}
