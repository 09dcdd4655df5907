/*
 * Builds a plain-text report for one person over a date range, using custom <#TAG#> markers.
 * processRequest reads the start and end dates and takes an app id from the last eight characters
 * of the cookie header, then resolves that id to a persid. It then walks day by day, appending for
 * each date an account block from createAccountInfo and a list of bookings from createBookingInfo.
 * All text collects in the shared output field. createAccountInfo must run before
 * createBookingInfo for the same date because it sets daystart and dayend, which bound the booking
 * query.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

@WebServlet(name = "AppRequests", urlPatterns = {"/getclocks.html"})
public class getClocks extends HttpServlet {
	
    // Injected by the container; every helper opens and closes its own connection from this pool.
    @Resource(name="jdbc/novachron")
    private DataSource dataSource;
    
    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;
    private Map<String,String[]> params;
    private String output = "";
    private String appid;
    private String persid;
    // Starts at 40 and is replaced on each request by getNoAccounts. It sets how many columns
    // initAccounts lists and how many the account loops read.
    private int accountNumber = 40;
    String[] accountnames;
    // Comma-separated column lists built by initAccounts, in the form "time1,time2,…" and
    // "count1,count2,…".
    private String taccounts;
    private String caccounts;
    // Set for each date by createAccountInfo and read by createBookingInfo. A dayend above zero
    // means the day's bookings continue into the next date.
    private int daystart;
    private int dayend;
    
    // Request data is held in fields of the single servlet instance. The method is synchronized so
    // that one request's fields are not overwritten by another while it runs.
    protected synchronized void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException 
    { 
        cRequest = request;
        cResponse = response;
        cResponse.setContentType("text/plain");
        cResponse.setBufferSize(60000);
        
        // Order matters: initAccounts reads accountNumber, so getNoAccounts must run before the
        // two initAccounts calls.
        accountnames = getLangSpecificAccNames();
        accountNumber = getNoAccounts();
        taccounts = initAccounts("time");
        caccounts = initAccounts("count");
        
        Map<String, String> header = getHeaderKeyMap();
        params = cRequest.getParameterMap();
        
        // Both parameters must be present and must be numeric yyyyMMdd strings, or the lookup or
        // parse throws before any output is written.
        String start = params.get("start")[0];
        String end = params.get("end")[0];
        int istart = Integer.parseInt(start);
        int iend = Integer.parseInt(end);
        
        // The lowercase key works because getHeaderKeyMap lowercases every header name. A missing
        // cookie, or one shorter than eight characters, throws here.
        String cookie = header.get("cookie");
        appid = cookie.substring(cookie.length()-8);
        
        try (PrintWriter out = cResponse.getWriter()) 
        {
            output = "";
            getPersid();
            
            // A do-while, so the first date is always reported, even when start is after end.
            // Tools.advanceDay yields the next date as an int, and the loop stops once that passes
            // iend.
            do {
                output = output + "<#DATE# " +  Tools.parseDBDate(start) + ">";
                createAccountInfo(start);
                createBookingInfo(start);
                output = output + "</#DATE#>";
                istart = Tools.advanceDay(start);
                start = String.valueOf(istart);
            } while (istart <= iend);
            
            // The whole response is built in memory and printed once. The field is then emptied so
            // the next request starts clean.
            out.println(output);
            output = "";
        }
        catch (IOException | SQLException ex){
            // If a query fails, println is never reached and the response body stays empty; the
            // error goes only to stderr.
            System.err.println(ex);
        }
        
    }
    
    // Appends one <#TIMESTAMP#> block per booking for the given date. The bookings come from the
    // monthly table whose name is "bk" plus the year-month prefix of the date.
    private void createBookingInfo(String date) throws SQLException{
        
        try (Connection conn = dataSource.getConnection();
                Statement statement = conn.createStatement()) {
            String currentdate = new SimpleDateFormat("yyyyMMdd").format(new Date());
        
            // Fixed-width yyyyMMdd strings compare correctly as text, so future dates are skipped
            // and produce no bookings.
            if (currentdate.compareTo(date) >= 0){
                String dbtable = "bk" + date.substring(0, 6);
                // Default case: only this date's rows with time above daystart.
                String sql = "select time, mc, geolong, geolat from " + dbtable + " where persid=\"" + persid + "\" and date=\"" + date + "\" AND time > " + daystart + " order by date,time,sec";
                if (dayend > 0){
                    String nextday = String.valueOf(Tools.advanceDay(date));
                    // When dayend is positive and the next date falls in the same month, one table
                    // holds both dates. An OR then adds next-date rows with time up to dayend.
                    if (date.substring(0,6).equals(nextday.substring(0,6))){
                        sql = "select time, mc, geolong, geolat from " + dbtable + " where persid= \"" + persid + "\" and ((date=" + date + " AND time >" + daystart + ") or (date=" + nextday + " and time <=" + dayend + ")) order by date,time,sec";
                    }
                    else{
                        // At a month boundary the next date lives in the next month's table, so
                        // the two selects are joined with UNION. When the date is today, both
                        // selects read the same table.
                        String dbtable2 = "bk" + nextday.substring(0,6);
                        if (date.equals(currentdate)){
                            dbtable2 = dbtable;
                        }
                        sql = "(SELECT date, time, sec, mc, geolong, geolat from " + dbtable + " where persid= \"" + persid + "\" and date=\"" + date + "\" AND time > " + daystart + ") UNION (SELECT date, time, sec, mc, geolong, geolat from " + dbtable2 + " where persid= \"" + persid + "\" and date=\"" + nextday + "\" AND time <= " + dayend + ") order by date,time,sec";
                    }
                }            
                ResultSet rs = statement.executeQuery(sql);
                while (rs.next()){
                    // Each placeholder is replaced in turn. PH_COLOR is emptied in both branches.
                    String formatrow = "<#TIMESTAMP#><#TIME#><#PH_TIME#><#COLOR#><#PH_COLOR#><#MCSHORT#><#PH_MCSHORT#><#LATITUDE#><#PH_LATITUDE#><#LONGITUDE#><#PH_LONGITUDE#></#TIMESTAMP#>";
                    int mc = rs.getInt("mc");
                    String latitude = rs.getString("geolat");
                    String longitude = rs.getString("geolong");
                    String time = rs.getString("time");
                    // Only a positive mc triggers a getMCInfo lookup, which opens a connection for
                    // each such row.
                    if (mc > 0){
                        String[] mcinfo = getMCInfo(mc);
                        formatrow = formatrow.replace("<#PH_MCSHORT#>", mcinfo[0]);
                        formatrow = formatrow.replace("<#PH_COLOR#>", "");
                    }
                    else{
                        formatrow = formatrow.replace("<#PH_MCSHORT#>", "");
                        formatrow = formatrow.replace("<#PH_COLOR#>", "");
                    }
                    // Null coordinates become empty strings, so the tags are still emitted.
                    String geolat = latitude == null ? "" : latitude;
                    String geolong = longitude == null ? "" : longitude;
                    formatrow = formatrow.replace("<#PH_TIME#>", Tools.parseDBTime(time));
                    formatrow = formatrow.replace("<#PH_LATITUDE#>", geolat);
                    formatrow = formatrow.replace("<#PH_LONGITUDE#>", geolong);
                    output = output + formatrow;
                }               
                rs.close();
            }
        }
    }
    
    // Appends the <#ACCOUNTS#> block for a date from the monthly "ct" table. It also sets daystart
    // and dayend from that row. They are reset to zero first, so a missing row does not carry over
    // the previous date's bounds.
    private void createAccountInfo(String date) throws SQLException{
        try (Connection conn = dataSource.getConnection();
                Statement statement = conn.createStatement()) {
            // With no matching row, or a future date, the five fixed accounts are reported as zero
            // and no DAILYMC is added, because mc stays at -1.
            long dist, dsoll, dsaldo, saldo, mc, brktime;
            dist = dsoll = dsaldo = saldo = 0;
            mc = -1;
            brktime = 0;
            daystart = dayend = 0;

                output = output + "<#ACCOUNTS#>";

                String sql = "";
                String dbtable = "";
                
                String currentdate = new SimpleDateFormat("yyyyMMdd").format(new Date());
                
                if (currentdate.compareTo(date) >= 0){
                    dbtable = "ct" + date.substring(0,6);
                    sql = "select hard11,hard12, ist, soll, dsaldo, saldo, absent, mc,hard13,hard14 from " + dbtable + " where cardnr= \"" + persid + "\" and datum=\"" + date + "\" LIMIT 1";
				
                	ResultSet rs = statement.executeQuery(sql);
                
                	if (rs.next())
                	{
                	    daystart = Integer.parseInt(rs.getString("hard12"));
                	    // dayend is hard11 minus 1440, so it is positive only when hard11 exceeds
                	    // 1440. For example, 1500 gives 60, and createBookingInfo then includes
                	    // next-date bookings with time up to 60.
                	    dayend = Integer.parseInt(rs.getString("hard11")) - 1440;
			    dist = Integer.parseInt(rs.getString("ist"));
                	    dsoll = Integer.parseInt(rs.getString("soll"));
                	    dsaldo = Integer.parseInt(rs.getString("dsaldo"));
			    saldo = Integer.parseInt(rs.getString("saldo"));
                	    mc = Integer.parseInt(rs.getString("mc"));
                	    // brktime is the sum of hard13 and hard14.
                	    brktime = Integer.parseInt(rs.getString("hard13"));
                	    brktime = brktime + Integer.parseInt(rs.getString("hard14"));
                	}
                
                	rs.close();
                }
                if (mc > 0)
                {
                	sql = "select name from mcdef where code=" + mc;    		
                	ResultSet rs = statement.executeQuery(sql);    	
                	if (rs.next())
                	{
                		output = output + "<#DAILYMC#>" + rs.getString("name");
                	}
					
                	rs.close();
                }    		
                // The five fixed accounts are always emitted. The name indexes follow the
                // id-sorted order in which getLangSpecificAccNames filled the array, so Ist uses
                // slot 1 and Soll uses slot 0.
                output = output + "<#ACCOUNTID#>Ist<#ACCOUNTNAME#>" + accountnames[1] + "<#ACCOUNTVALUE#>" + Tools.parseDBTime(dist);    		
                output = output + "<#ACCOUNTID#>Soll<#ACCOUNTNAME#>" + accountnames[0] + "<#ACCOUNTVALUE#>" + Tools.parseDBTime(dsoll);
                output = output + "<#ACCOUNTID#>DSaldo<#ACCOUNTNAME#>" + accountnames[2] + "<#ACCOUNTVALUE#>" + Tools.parseDBTime(dsaldo);
                output = output + "<#ACCOUNTID#>Brk<#ACCOUNTNAME#>" + accountnames[4] + "<#ACCOUNTVALUE#>" + Tools.parseDBTime(brktime);
                output = output + "<#ACCOUNTID#>Saldo<#ACCOUNTNAME#>" + accountnames[3] + "<#ACCOUNTVALUE#>" + Tools.parseDBTime(saldo);
                if (currentdate.compareTo(date) >= 0){
                    // The columns come back in the order time1 to timeN, so result column i
                    // belongs to account i.
                    sql = "select " + taccounts + " from " + dbtable + " where cardnr= \"" + persid + "\" and datum=\"" + date + "\" LIMIT 1";
				
                	ResultSet rs = statement.executeQuery(sql);
                
                	if (rs.next()){
                	    for (int i=1; i<=accountNumber; i++){
                		// Dots are removed before parsing, so "1.50" is compared as 150. Only
                		// accounts with a positive value are emitted.
                		if (Integer.parseInt(rs.getString(i).replace(".", "")) > 0){
                		    String accountName = getNameForAccount(i, 'T');
                		    String timeValue = Tools.parseDBTime(rs.getString(i));
                		    // Time accounts get the ids T1 to TN, names of type 'T', and values
                		    // formatted by Tools.parseDBTime.
                		    output = output + "<#ACCOUNTID#>T" + String.valueOf(i) + "<#ACCOUNTNAME#>" + accountName + "<#ACCOUNTVALUE#>" + timeValue;
                		}
                	    }

                	}
                
                	rs.close();
                
                	sql = "select " + caccounts + " from " + dbtable + " where cardnr= \"" + persid + "\" and datum=\"" + date + "\" LIMIT 1";
				
                	rs = statement.executeQuery(sql);
                
                	if (rs.next()){
                	    for (int i=1; i<=accountNumber; i++){
                		if (Integer.parseInt(rs.getString(i).replace(".", "")) > 0){
                		    // Count accounts use names of type 'F' and the id prefix C, and their
                		    // raw column value is emitted unformatted.
                		    String accountName = getNameForAccount(i, 'F');
				    String countValue = rs.getString(i);
				    output = output + "<#ACCOUNTID#>C" + String.valueOf(i) + "<#ACCOUNTNAME#>" + accountName + "<#ACCOUNTVALUE#>" + countValue;
                		}
                	    }
                	}
                
                	rs.close();
                }
                output = output + "</#ACCOUNTS#>";
        }
    }
        
    // Returns {short, color} for a code, or two empty strings if mcdef has no such code. The color
    // integer is zero-padded to six digits and its outer digit pairs are swapped: 12345 becomes
    // "012345" and then "452301".
    private String[] getMCInfo(int code) throws SQLException{
    	
        try (Connection conn = dataSource.getConnection();
                Statement statement = conn.createStatement()) {
            String[] retArray = new String[2];
        
            String sql = "select short, color from mcdef where code=" + code + " LIMIT 1";
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()){
                String color = String.format("%6s", rs.getInt("color")).replace(' ', '0');
                color = color.substring(4,6) + color.substring(2,4) + color.substring(0,2);
                retArray[0] = rs.getString("short");
                retArray[1] = color;
            }
            else{
                retArray[0] = "";
                retArray[1] = "";
            }
            
            rs.close();
            return retArray;
        }
    }

    // Sets persid to the filenr of the first persstam row whose appid matches. It stays null when
    // none matches.
    private void getPersid() throws SQLException
    {
        String sql = "select filenr from persstam where appid=?";
        try (Connection conn = dataSource.getConnection();
                PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setString(1, appid);
            ResultSet rs = statement.executeQuery();
            persid = null;
            
            if (rs.next())
            {
            	persid = rs.getString("filenr");
            }
            
            rs.close();
        }

    }

    // Falls back to the type letter plus the code, so 'T' and 7 give "T7", when no cntnames row
    // exists or the query fails. Failures are logged and not thrown.
    private String getNameForAccount(int code, char type) {
        String returnString = type + String.valueOf(code);
        try (Connection conn = dataSource.getConnection();
                Statement statement = conn.createStatement()) {
            String sql = "select name from cntnames where code=" + code + " and type=\"" + type +"\" LIMIT 1";
            ResultSet rs = statement.executeQuery(sql);
            if(rs.next()){
                returnString = rs.getString("name");
            }
            
            rs.close();
        } catch (SQLException ex) {
            Logger.getLogger(getClocks.class.getName()).log(Level.SEVERE, null, ex);
        }
        return returnString;
    }
    
    // Builds a column list from accountNumber. With a prefix of "time" and an accountNumber of 3,
    // the loop yields "time1,time2,time3," and the substring drops the trailing comma.
    private String initAccounts(String prefix){
        String returnString = "";
        for (int i=1; i<=accountNumber; i++){
                returnString = returnString + prefix + String.valueOf(i) + ",";
        }
        returnString = returnString.substring(0,returnString.length()-1);
        return returnString;
    }
    
    // Returns 99 when the ext_accounts option's buffer is 1, and 40 otherwise, including when the
    // row is missing or a query fails.
    private int getNoAccounts(){
        int noAccounts = 40;
        try (Connection conn = dataSource.getConnection();
                Statement statement = conn.createStatement()) {
            int extaccounts = 0;

            String sql = "select buffer from generaloptions where id=\"ext_accounts\"";
            ResultSet rs = statement.executeQuery(sql);
            if(rs.next()){
                extaccounts = Integer.parseInt(rs.getString("buffer"));
            }
            rs.close();
            
            if (extaccounts == 1){
            	noAccounts = 99;
            }
        } catch (SQLException ex) {
            Logger.getLogger(getClocks.class.getName()).log(Level.SEVERE, null, ex);
        }
        return noAccounts;		
    }
    
    // The Language option picks the column. A missing value or one below 1 selects "text", and 2
    // selects "lang2". The five ids, sorted by id, fill slots 0 to 4 in that order. Missing rows
    // or an error leave null slots.
    private String[] getLangSpecificAccNames(){
	
	int lang = -1;
	String language_ids = "(\"ID000013\", \"ID000012\",\"ID000014\",\"ID000036\",\"ID000182\")";
        String[] returnValue = new String[5];

	try (Connection conn = dataSource.getConnection();
			Statement statement = conn.createStatement()) {
		String sql = "select buffer from generaloptions where id=\"Language\"";
		ResultSet rs = statement.executeQuery(sql);
		
		if (rs.next()){
			lang = Integer.parseInt(rs.getString("buffer"));
		}
		
		rs.close();
		String language_select = (lang < 1) ? "text" : "lang"+String.valueOf(lang);
                
		sql = "select " + language_select + " from staticid where id in " + language_ids + " order by id";
		rs = statement.executeQuery(sql);
		
                int i = 0;
                while (rs.next()){
                    returnValue[i] = rs.getString(language_select);
                    i++;
                }
                rs.close();
                return returnValue;
	} catch (SQLException ex) {
            Logger.getLogger(getClocks.class.getName()).log(Level.SEVERE, null, ex);
            return returnValue;
	}
    }
    
    // Keys are lowercased so lookups ignore header case, and a later value with the same name
    // overwrites an earlier one. A NullPointerException from getHeaderNames is caught and yields
    // an empty map.
    private Map<String, String> getHeaderKeyMap(){
        Map<String, String> map = new HashMap<>();
        try {
            Enumeration<String> headerNames = cRequest.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String key = headerNames.nextElement();
                String value = cRequest.getHeader(key);
                map.put(key.toLowerCase(), value);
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
        return "Wochenuebersicht";
    }// </editor-fold>


}
