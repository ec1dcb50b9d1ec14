/*
 * Builds the condition text, order-by text and readable summary used to select task-run records,
 * from optional filter values held on one instance. Each filter has a use… check that decides
 * whether it is active, and a private builder that emits its condition, or DUMMY_CONDITION when it
 * is inactive. getConditions joins all nine builders in a fixed order, and toString wraps the
 * result, adding table names when the user or host-name filters need them. The period builder sets
 * the from and to calendars as a side effect, and getDescriptionString relies on this. All fixed
 * text fragments come from the STRINGS table, which the static block fills when the class loads.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Handle filter options to filter TaskRuns from the database
 */
public class TaskRunFilter implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Used only by dateFromString, to report null or unparseable date text at debug level.
     */
    private static transient Logger logger = Logger.getLogger(TaskRunFilter.class.getName());
    
    /**
     * Every builder returns or appends this when its filter is inactive, so each separator placed
     * by getConditions stands between two conditions.
     */
    public static final String DUMMY_CONDITION;
    
    /**
     * Pattern for dateRangeDateFormat, which parses the text passed to setFromDate(String) and
     * setToDate(String).
     */
    public static final String DATE_RANGE_DATE_FORMAT_STRING;
    
    // Columns the result can be ordered by
    public static final int ORDER_BY_TIME_ENDED   = 0;
    public static final int ORDER_BY_TIME_STARTED = 1;
    public static final int ORDER_BY_RUN_STATE    = 2;
    public static final int ORDER_BY_TASK_TYPE    = 3;
    public static final int ORDER_BY_RUN_BY       = 4;
    public static final int ORDER_BY_PROGRESS     = 5;
    
    /**
     * setOrderByDir stores any value other than ORDER_ASC as ORDER_DESC.
     */
    public static final int ORDER_DESC = 0;
    public static final int ORDER_ASC = 1;
    
    /**
     * NO_RUN_STATE and NO_TASK_TYPE mean "no filter" when they are the only element of their
     * array, NO_PERIOD_TYPE is the default that turns the period filter off, and
     * NO_TASK_RUN_PROGRESS is the initial taskRunProgress.
     */
    public static final int NO_RUN_STATE = -9;
    public static final String NO_TASK_TYPE;
    public static final int NO_TASK_RUN_PROGRESS = -9;
    public static final int NO_PERIOD_TYPE = -9;

    /**
     * Relative periods count back from the moment getPeriodTypeFilterString runs, while DATE_RANGE
     * uses fromDate and toDate instead.
     */
    public static final int LAST_HOUR      = 1;
    public static final int LAST_12_HOURS  = 2;
    public static final int LAST_24_HOURS  = 3;
    public static final int LAST_48_HOURS  = 4;
    public static final int LAST_7_DAYS    = 5;
    public static final int LAST_30_DAYS   = 6;
    public static final int DATE_RANGE = 7;
    
    /**
     * Built from DATE_RANGE_DATE_FORMAT_STRING, which the static block assigns before any instance
     * exists.
     */
    private DateFormat dateRangeDateFormat = new SimpleDateFormat(DATE_RANGE_DATE_FORMAT_STRING);
    
    /**
     * While hostID is set, useHostNameFilter returns false, so hostName has no effect.
     */
    private UUID hostID = null;
    private String hostName = null;
    /**
     * Stored by reference, as is taskTypes, so later changes to the caller's array change the
     * filter.
     */
    private int[] taskRunStates = null;
    private String[] taskTypes = null;
    private int taskRunProgress = NO_TASK_RUN_PROGRESS;
    private int periodType = NO_PERIOD_TYPE;
    /**
     * When false, the date-range bounds are cut down to the whole minute before use.
     */
    private boolean useExactDateRange = false;
    
    private Date fromDate = null;
    private Date toDate = null;
    
    /**
     * A null user or a super user turns the permission filter off.
     */
    private User user = null;
    private String runBy;
    /**
     * Chooses between comparing runBy directly and comparing the escaped, upper-cased value.
     */
    private boolean useExactRunBy = false;
    
    /**
     * getPeriodTypeFilterString writes these on every call and getDescriptionString reads them;
     * they stay null until that method has run with a period filter active.
     */
    private Calendar from, to;
    
    private UUID scheduledTaskID;
    
    private UUID clusterNodeID;
    
    /**
     * setOrderByCol keeps this within the ORDER_BY constants, and getOrderByClause reads it.
     */
    private int orderByCol = ORDER_BY_TIME_ENDED;
    private int orderByDir = ORDER_DESC;
    
    
    /**
     * Dates whose calendar year is below this fail hasValidYear, so validateDateRange rejects
     * them.
     */
    public static final int MIN_YEAR = 1000;
    
    public TaskRunFilter(){
        
    }
    
    public UUID getHostID() {
        return hostID;
    }

    public void setHostID(UUID hostID) {
        this.hostID = hostID;
    }
    
    /**
     * A null string clears the filter; otherwise the text is parsed into a UUID, and malformed
     * text throws before the assignment, so the old hostID is kept.
     */
    public void setHostID(String hostIDString) throws UUIDFormatException {
        if(hostIDString == null){
            this.hostID = null;
        } else {
            this.hostID = new UUID(hostIDString);
        }
    }
    
    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }


    public User getUser() {
        return user;
    }

    public void setUser(User user){
       this.user=user;
    }
    
    public String getRunBy() {
        return runBy;
    }

    public void setRunBy(String runBy) {
        this.runBy = runBy;
    }

    public int getPeriodType() {
          return periodType;
    }

    public void setPeriodType(int periodType) {
          this.periodType = periodType;
    }
    
    public int getTaskRunProgress() {
          return taskRunProgress;
    }

    public void setTaskRunProgress(int taskRunProgress) {
          this.taskRunProgress = taskRunProgress;
    }

    public int[] getTaskRunStates(){
         return taskRunStates;
    }

    public void setTaskRunStates(int[] taskRunStates){
          this.taskRunStates = taskRunStates;
    }
    public String[] getTaskTypes(){
        return taskTypes;
    }

    public void setTaskTypes(String[] taskTypes){
        this.taskTypes = taskTypes;
    }
    
    public UUID getScheduledTaskID(){
    	return this.scheduledTaskID;
    }
    
    public void setScheduledTaskID(UUID value){
    	this.scheduledTaskID=value;
    }
    
    /**
     * Follows the same rules as setHostID(String): null clears the filter, anything else is
     * parsed.
     */
    public void setScheduledTaskID(String value){
    	if(value == null){
    		this.scheduledTaskID = null;
    	} else {
    		this.scheduledTaskID=new UUID(value);
    	}
    }
    
    public boolean useScheduledTaskIDFilter(){
    	return (this.scheduledTaskID!=null);
    }
    
    /**
     * The UUID is matched as two 64-bit halves, most significant against SCHEDULED_TASK_ID_MOST
     * and least against SCHEDULED_TASK_ID_LEAST, joined by STRINGS[0], with a space on each side
     * of the result.
     */
    public String getScheduledTaskIDFilterString(){
    	StringBuffer buf = new StringBuffer(" ");
    	if(useScheduledTaskIDFilter()){
    		buf.append(TaskRunPeer.SCHEDULED_TASK_ID_MOST).append(STRINGS[1]).append(this.scheduledTaskID.getMostSignificantBits());
        	buf.append(STRINGS[0]);
        	buf.append(TaskRunPeer.SCHEDULED_TASK_ID_LEAST).append(STRINGS[1]).append(this.scheduledTaskID.getLeastSignificantBits());
    	} else {
    		buf.append(TaskRunFilter.DUMMY_CONDITION);
    	}
    	buf.append(" ");
    	return buf.toString();
    }
    
    public UUID getClusterNodeID() {
        return clusterNodeID;
    }

    public void setClusterNodeID(UUID clusterNodeID) {
        this.clusterNodeID = clusterNodeID;
    }
    
    /**
     * Null clears the filter; any other text is parsed into a UUID.
     */
    public void setClusterNodeID(String clusterNodeIDString) {
    	if(clusterNodeIDString == null){
    		this.clusterNodeID = null;
    	} else {
    		this.clusterNodeID=new UUID(clusterNodeIDString);
    	}
    }
    
    public boolean useClusterNodeIDFilter(){
    	return (this.clusterNodeID!=null);
    }
    
    /**
     * Same layout as getScheduledTaskIDFilterString, applied to the cluster node columns.
     */
    public String getClusterNodeIDFilterString(){
    	StringBuffer buf = new StringBuffer(" ");
    	if(useClusterNodeIDFilter()){
    		buf.append(TaskRunPeer.CLUSTER_NODE_ID_MOST).append(STRINGS[1]).append(this.clusterNodeID.getMostSignificantBits());
        	buf.append(STRINGS[0]);
        	buf.append(TaskRunPeer.CLUSTER_NODE_ID_LEAST).append(STRINGS[1]).append(this.clusterNodeID.getLeastSignificantBits());
    	} else {
    		buf.append(TaskRunFilter.DUMMY_CONDITION);
    	}
    	buf.append(" ");
    	return buf.toString();
    	
    }
    
    /**
     * True only for a non-null user who is not a super user; toString uses the same check to add
     * the permissions table, which keeps the table list in step with the conditions.
     */
    public boolean useUserFilter(){
    	if(this.user == null)
    		return false;
    	if(this.user.isSuperUser()){
    		return false;
    	}
    	return true;
    }
    /**
     * Emits four terms joined by STRINGS[0]: the user's ID halves against the permissions table,
     * then that table's host ID halves against the task run's host ID columns, linking the user's
     * permission rows to the run's host.
     */
    private String getUserFilterString(){
    	StringBuffer buf = new StringBuffer(" ");
    	if(useUserFilter()){
    		buf.append(UserHostPermissionsPeer.USER_ID_MOST).append(STRINGS[1]).append(this.user.getUserID().getMostSignificantBits());
            buf.append(STRINGS[0]);
            buf.append(UserHostPermissionsPeer.USER_ID_LEAST).append(STRINGS[1]).append(this.user.getUserID().getLeastSignificantBits());
            buf.append(STRINGS[0]);
            buf.append(UserHostPermissionsPeer.HOST_ID_MOST).append(STRINGS[1]).append(TaskRunPeer.HOST_ID_MOST);
            buf.append(STRINGS[0]);
            buf.append(UserHostPermissionsPeer.HOST_ID_LEAST).append(STRINGS[1]).append(TaskRunPeer.HOST_ID_LEAST);
    	} else {
    		buf.append(DUMMY_CONDITION);
    	}
    	buf.append(" ");
    	return buf.toString();
    }
    
    public boolean useRunByFilter(){
    	return (this.runBy != null);
    }
    /**
     * Exact mode escapes runBy with escapeSql, which doubles single quotes, and places it after
     * STRINGS[21]. Otherwise RUN_BY is wrapped by STRINGS[8], and the escaped value is upper-cased
     * between STRINGS[22] and STRINGS[23]; for example, ab'c becomes AB''C.
     */
    private String getRunByFilterString(){
    	StringBuffer buf = new StringBuffer(" ");
    	if(useRunByFilter()){
    		if(useExactRunBy){
    			buf.append(TaskRunPeer.RUN_BY).append(STRINGS[21]).append(StringEscapeUtils.escapeSql(this.runBy)).append("");
    		} else { 
    			buf.append(STRINGS[8]).append(TaskRunPeer.RUN_BY).append("");   
    			buf.append(STRINGS[22]).append(StringEscapeUtils.escapeSql(this.runBy).toUpperCase()).append(STRINGS[23]);
    		}
    	} else {	
    		buf.append(DUMMY_CONDITION);
    	}
    	buf.append(" ");
    	return buf.toString();
    }
    
    /**
     * Matches hostID as two 64-bit halves against the task run's host ID columns, joined by
     * STRINGS[0].
     */
    private String getHostIDFilterString(){
    	 StringBuffer buf = new StringBuffer(" ");
    	 if(this.useHostIDFilter()){
    		 buf.append(TaskRunPeer.HOST_ID_MOST);
    		 buf.append(STRINGS[1]);
    		 buf.append(hostID.getMostSignificantBits());
    		 buf.append(STRINGS[0]);
    		 buf.append(TaskRunPeer.HOST_ID_LEAST);
    		 buf.append(STRINGS[1]);
    		 buf.append(hostID.getLeastSignificantBits());
    		 buf.append(" ");
    	 } else {
    		 buf.append(TaskRunFilter.DUMMY_CONDITION);
    	 }
    	 return buf.toString();
    }
    public boolean useHostIDFilter(){
    	return (this.hostID!=null);
    }
    /**
     * Emits the escaped, upper-cased host name condition plus two terms joining the task run's
     * host ID halves to the host table's, which is why toString adds the host table whenever
     * useHostNameFilter is true.
     */
    private String getHostNameFilterString(){
    	StringBuffer buf = new StringBuffer(" ");
    	if(useHostNameFilter()){
    		buf.append(STRINGS[8]).append(HostPeer.HOST_NAME).append(STRINGS[6]);
    		buf.append(STRINGS[7]).append(StringEscapeUtils.escapeSql(this.hostName).toUpperCase()).append(STRINGS[5]);
    		buf.append(STRINGS[0]);
    		buf.append(TaskRunPeer.HOST_ID_MOST).append(STRINGS[1]).append(HostPeer.HOST_ID_MOST);
    		buf.append(STRINGS[0]);
    		buf.append(TaskRunPeer.HOST_ID_LEAST).append(STRINGS[1]).append(HostPeer.HOST_ID_LEAST);
    	} else {
    		buf.append(TaskRunFilter.DUMMY_CONDITION);
    	}
    	buf.append(" ");
    	return buf.toString();
    }
    
    public boolean useHostNameFilter(){
    	// useHostIDFilter override this filter
    	return (!useHostIDFilter() && this.hostName != null);
    }
    /**
     * Resets from and to to the current time on every call, then either fills them from the
     * explicit dates or moves from back by the chosen period. An inactive filter, missing dates
     * and unknown period codes all return DUMMY_CONDITION without padding, and the calendars keep
     * whatever values they had at that return.
     */
    private String getPeriodTypeFilterString(){
    	 StringBuffer buf = new StringBuffer(" ");
         if(usePeriodTypeFilter()){
             buf.append("");
             this.from = Calendar.getInstance();
             this.to = Calendar.getInstance();
             if(periodType==DATE_RANGE){
            	 //Use this.fromDate and this.toDate
            	 if(this.fromDate==null || this.toDate==null){
            		 // Both bounds are required; here from and to stay at the current time.
            		 return TaskRunFilter.DUMMY_CONDITION;
            	 }
            	 this.from.setTime(this.fromDate);
            	 // For example, a fromDate of 14:37:25.500 becomes 14:37:00.000, and toDate is cut
            	 // the same way, so a toDate of 16:05:59 becomes 16:05:00.
            	 if(!this.useExactDateRange){
            		 this.from.set(Calendar.SECOND, this.from.getMinimum(Calendar.SECOND));
            		 this.from.set(Calendar.MILLISECOND, this.from.getMinimum(Calendar.MILLISECOND));
            	 }
            	 
            	 this.to.setTime(this.toDate);
            	 if(!this.useExactDateRange){
            		 this.to.set(Calendar.SECOND, this.to.getMinimum(Calendar.SECOND));
            		 this.to.set(Calendar.MILLISECOND, this.to.getMinimum(Calendar.MILLISECOND));
            	 }
            	 
            	 // Builds two blocks joined by STRINGS[4], one testing TIME_STARTED and one
            	 // testing TIME_ENDED. Each compares, via STRINGS[19], against the from and to
            	 // timestamps joined by STRINGS[0], and the whole is closed by STRINGS[6].
            	 // Timestamp.toString writes each value as yyyy-mm-dd hh:mm:ss.fffffffff.
            	 buf.append(TaskRunPeer.TIME_STARTED);
            	 buf.append(STRINGS[19]);
            	 buf.append(STRINGS[18]).append(new Timestamp(this.from.getTimeInMillis())).append(STRINGS[16]);
            	 buf.append(STRINGS[0]);
            	 buf.append(STRINGS[18]).append(new Timestamp(this.to.getTimeInMillis())).append(STRINGS[16]);
            	 buf.append(STRINGS[4]);
            	 
              	 buf.append(TaskRunPeer.TIME_ENDED);
            	 buf.append(STRINGS[19]);
            	 buf.append(STRINGS[18]).append(new Timestamp(this.from.getTimeInMillis())).append(STRINGS[16]);
            	 buf.append(STRINGS[0]);
            	 buf.append(STRINGS[18]).append(new Timestamp(this.to.getTimeInMillis())).append(STRINGS[16]);
            	 buf.append(STRINGS[6]);
            	 
             } else {
	             // Only from moves, and to stays at now. For example, LAST_24_HOURS run at 10:00
	             // sets from to 10:00 the previous day, and LAST_7_DAYS steps back 7 days, rolling
	             // into the previous month when needed.
	             switch(periodType){
	             	case LAST_HOUR:
	                   this.from.add(Calendar.HOUR,-1);
	                   break;
	             	case LAST_12_HOURS:
	             		this.from.add(Calendar.HOUR, -12);
	             		break;
	             	case LAST_24_HOURS:
	             		this.from.add(Calendar.HOUR, -24);
	             		break;
	             	case LAST_48_HOURS:
	             		this.from.add(Calendar.HOUR, -48);
	             		break;
	                 case LAST_7_DAYS:  
	                      this.from.add(Calendar.DAY_OF_MONTH,-7);
	                      break;
	                 case LAST_30_DAYS:
	                      this.from.add(Calendar.DAY_OF_MONTH,-30);
	                      break;
	                 // Any code other than 1 to 6 reaching here produces no period condition,
	                 // since DATE_RANGE is handled above.
	                 default:
	                      return TaskRunFilter.DUMMY_CONDITION;
	             }
	             // Three terms joined by STRINGS[4]: TIME_ENDED followed by STRINGS[17], then
	             // TIME_STARTED and TIME_ENDED each compared via STRINGS[20] against from, closed
	             // by STRINGS[6].
	             buf.append(TaskRunPeer.TIME_ENDED);
	             buf.append(STRINGS[17]);
	             buf.append(STRINGS[4]);
	             buf.append(TaskRunPeer.TIME_STARTED);
	             buf.append(STRINGS[20]);
	             buf.append(STRINGS[18]).append(new Timestamp(from.getTimeInMillis())).append(STRINGS[16]);
	             buf.append(STRINGS[4]);
	             buf.append(TaskRunPeer.TIME_ENDED);
	             buf.append(STRINGS[20]);
	             buf.append(STRINGS[18]).append(new Timestamp(from.getTimeInMillis())).append(STRINGS[16]);
	             buf.append(STRINGS[6]);
             }
         }
         else {
             return TaskRunFilter.DUMMY_CONDITION;
         }

         return buf.toString();
    }
    /**
     * Any value other than NO_PERIOD_TYPE counts as active, including codes the builder's switch
     * does not know; those then produce DUMMY_CONDITION.
     */
    public boolean usePeriodTypeFilter(){
    	   return this.periodType != NO_PERIOD_TYPE;
    }
    /**
     * Emits one RUN_STATE term per state, separated by STRINGS[4] and wrapped by STRINGS[2] and
     * STRINGS[3]. The firstConstraint flag keeps a separator off the first term, so states {2, 5}
     * give two terms and one separator.
     */
    private String getTaskRunStateFilterString(){
        StringBuffer buf = new StringBuffer(" ");
        if(useTaskRunStateFilter()){
             buf.append(STRINGS[2]);
             boolean firstConstraint = true;
             for(int i : taskRunStates) {
                  if(!firstConstraint) {
                       buf.append(STRINGS[4]);
                  } else {
                       firstConstraint = false;
                  }
                  buf.append(TaskRunPeer.RUN_STATE);
                  buf.append(STRINGS[1]);
                  buf.append(i);
                  buf.append(" ");
             }
             buf.append(STRINGS[3]);
        } else {
             buf.append(TaskRunFilter.DUMMY_CONDITION);
        }
        return buf.toString();
    }
    /**
     * A null array, or one holding only NO_RUN_STATE, means no filter; {-9} is off, but {-9, 2} is
     * active and emits a term for -9 as well.
     */
    public boolean useTaskRunStateFilter(){
	       return this.taskRunStates != null && !(taskRunStates.length == 1 && taskRunStates[0] == NO_RUN_STATE);
    }
    
    
    /**
     * Same shape as the state builder, except each type name goes through escapeSql before being
     * compared with TASK_NAME.
     */
    private String getTaskTypeFilterString(){
        StringBuffer buf = new StringBuffer(" ");
        if(useTaskTypeFilter()){
        	 buf.append(STRINGS[2]);
             boolean firstConstraint = true;
             for(String type : taskTypes) {
                  if(!firstConstraint) {
                       buf.append(STRINGS[4]);
                  } else {
                       firstConstraint = false;
                  }
                  buf.append(TaskRunPeer.TASK_NAME);
                  buf.append(STRINGS[1]);
                  buf.append("").append(StringEscapeUtils.escapeSql(type)).append("");
                  buf.append(" ");
             }
             buf.append(STRINGS[3]);
        } else {
             buf.append(TaskRunFilter.DUMMY_CONDITION);
        }
        return buf.toString();
    }
    /**
     * A null array, or one holding only NO_TASK_TYPE, means no filter.
     */
    public boolean useTaskTypeFilter(){
	       return this.taskTypes != null && !(taskTypes.length == 1 && taskTypes[0].equals(NO_TASK_TYPE));
   }
    
    /**
     * The order is fixed (period, user, host ID, host name, states, types, run-by, scheduled task,
     * cluster node), giving nine segments and eight STRINGS[0] separators. Each call also
     * refreshes from and to through the period builder.
     */
    private String getConditions(){
        StringBuffer buf = new StringBuffer();
        buf.append(this.getPeriodTypeFilterString());
        buf.append(STRINGS[0]);
        buf.append(this.getUserFilterString());
        buf.append(STRINGS[0]);
        buf.append(this.getHostIDFilterString());
        buf.append(STRINGS[0]);
        buf.append(this.getHostNameFilterString());
        buf.append(STRINGS[0]);
        buf.append(this.getTaskRunStateFilterString());
        buf.append(STRINGS[0]);
        buf.append(this.getTaskTypeFilterString());
        buf.append(STRINGS[0]);
        buf.append(this.getRunByFilterString());
        buf.append(STRINGS[0]);
        buf.append(this.getScheduledTaskIDFilterString());
        buf.append(STRINGS[0]);
        buf.append(this.getClusterNodeIDFilterString());
        return buf.toString();
   }
    /**
     * Returns an empty string when the condition text is blank after trimming. Otherwise it adds
     * the permissions and host table names, each after STRINGS[12], only when their filters are
     * active, followed by STRINGS[11], the conditions and STRINGS[6].
     */
    @Override
    public String toString(){
         StringBuffer buf = new StringBuffer();
         String str = getConditions();
         if(str.trim().length()>0){
        	   if(useUserFilter()){
        		   buf.append(STRINGS[12]).append(UserHostPermissionsPeer.TABLE_NAME).append(" ");
        	   }
        	   if(useHostNameFilter()){
        		   buf.append(STRINGS[12]).append(HostPeer.TABLE_NAME).append(" ");
        	   }
              buf.append(STRINGS[11]);
              buf.append(str).append(" ");
              buf.append(STRINGS[6]);
         }

         return buf.toString();
    }
    /**
     * Unknown column codes fall back to TIME_ENDED, as setOrderByCol does; the direction text is
     * STRINGS[15] only for ORDER_ASC and STRINGS[14] otherwise.
     */
    protected String getOrderByClause(){
    	String tmp = null;
    	switch(orderByCol){
    	case ORDER_BY_PROGRESS:
    		tmp = TaskRunPeer.PROGRESS;
    		break;
    	case ORDER_BY_TIME_STARTED:
    		tmp = TaskRunPeer.TIME_STARTED;
    		break;
    	case ORDER_BY_RUN_STATE:
    		tmp = TaskRunPeer.RUN_STATE;
    		break;
    	case ORDER_BY_TASK_TYPE:
    		tmp = TaskRunPeer.TASK_NAME;
    		break;
    	case ORDER_BY_RUN_BY:
    		tmp = TaskRunPeer.RUN_BY;
    		break;
    	default:
    		tmp = TaskRunPeer.TIME_ENDED;
    		break;
    	}
    	return STRINGS[13]+tmp+(orderByDir==ORDER_ASC?STRINGS[15]:STRINGS[14]);
    }
	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}
	/**
	 * A null or unparseable string stores null, clearing any earlier fromDate rather than keeping
	 * it.
	 */
	public void setFromDate(String dateValue) {
		this.fromDate = this.dateFromString(dateValue);
	}
	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}
	
	public void setToDate(String dateValue) {
		this.toDate = this.dateFromString(dateValue);
	}
	/**
	 * Returns null for null input or a parse failure and logs only at debug level, so callers see
	 * no error; validateDateRange is where a missing date gets reported.
	 */
	private Date dateFromString(String dateValue){
		Date date;
		try {
			date = dateRangeDateFormat.parse(dateValue);
		} catch (ParseException e) {
			if(logger.isDebugEnabled()){
				logger.debug(STRINGS[10]+dateValue);
			}
			date=null;
		} catch(NullPointerException e){
			if(logger.isDebugEnabled()){
				logger.debug(STRINGS[9]);
			}
			date=null;
		}
		return date;
	}
	/**
	 * Checks only when periodType is DATE_RANGE. A null date or a year below MIN_YEAR throws with
	 * STRINGS[24], and a fromDate after toDate throws with STRINGS[25]. Equal dates pass, and the
	 * checks use the raw dates, not the minute-truncated ones.
	 */
	public void validateDateRange() throws InvalidDateRangeException{
		if(this.periodType == DATE_RANGE){
			if(fromDate == null || toDate == null || !hasValidYear(fromDate) || !hasValidYear(toDate)){
				throw new InvalidDateRangeException(STRINGS[24]);
			}
			if(fromDate.after(toDate)){
				throw new InvalidDateRangeException(STRINGS[25]);
			}
		}
	}
	/**
	 * Reads the year from a calendar in the default time zone; for example, year 999 fails and
	 * year 1000 passes.
	 */
	private boolean hasValidYear(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		if(year < MIN_YEAR){
			return false;
		}
		return true;
	}
	public void setUseExactDateRange(boolean value){
		this.useExactDateRange = value;
	}
	public boolean isUseExactRunBy() {
		return useExactRunBy;
	}

	public void setUseExactRunBy(boolean useExactRunBy) {
		this.useExactRunBy = useExactRunBy;
	}
	
	/**
	 * Calls getPeriodTypeFilterString only for its effect on from and to, so the period shown is
	 * recomputed at call time and, for relative periods, ends at the current time. Each active
	 * filter adds a label from STRINGS and its value. Run states become text through
	 * TaskRun.runStateToString, and each task type has matches of the STRINGS[26] pattern removed
	 * by replaceAll.
	 */
	public String getDescriptionString(){
		SimpleDateFormat sdf = new SimpleDateFormat(STRINGS[30]);
		StringBuffer buf = new StringBuffer();
		
		if(usePeriodTypeFilter()){
			this.getPeriodTypeFilterString();
			buf.append(sdf.format(from.getTime())).append("").append(sdf.format(to.getTime()));
			buf.append("");
		}
		if(useUserFilter()){
			 buf.append(STRINGS[28]).append(this.user.getUsername());
			 buf.append("");
		}
		if(useHostIDFilter()){
			buf.append(STRINGS[29]).append(this.hostID);
	    	buf.append("");
		}
		if(useHostNameFilter()){
			 buf.append(STRINGS[32]).append(this.hostName);
			 buf.append("");
		}
		if(useTaskRunStateFilter()){
			buf.append(STRINGS[27]);
	        for(int state : taskRunStates) {
	             buf.append("");
	             buf.append(TaskRun.runStateToString(state));
	       }
	       buf.append("");
		}
		if(useTaskTypeFilter()){
			 buf.append(STRINGS[31]);
	        for(String type : taskTypes) {
	            buf.append("");
	            buf.append(type.replaceAll(STRINGS[26], ""));
		      }
		      buf.append("");
		}
		  if(useRunByFilter()){
			 buf.append(STRINGS[33]).append(this.runBy);
		     buf.append("");
		  }
		return buf.toString();
	}
	public int getOrderByCol(){
		return orderByCol;
	}
	/**
	 * Any code outside the six ORDER_BY constants is stored as ORDER_BY_TIME_ENDED; for example, 9
	 * becomes 0.
	 */
	public void setOrderByCol(int orderByCol){
		switch(orderByCol){
		case ORDER_BY_TIME_STARTED:
		case ORDER_BY_TIME_ENDED:
		case ORDER_BY_RUN_STATE:
		case ORDER_BY_TASK_TYPE:
		case ORDER_BY_RUN_BY:
		case ORDER_BY_PROGRESS:
			break;
		default:
			orderByCol = ORDER_BY_TIME_ENDED;
		}
		this.orderByCol = orderByCol;
	}
	public int getOrderByDir() {
		return orderByDir;
	}
	public void setOrderByDir(int orderByDir) {
		if(orderByDir != ORDER_ASC){
			orderByDir = ORDER_DESC;
		}
		this.orderByDir = orderByDir;
	}
	
	/**
	 * Holds 34 entries addressed by fixed index throughout the builders above, so moving an entry
	 * changes every condition that uses it.
	 */
	private static final String[] STRINGS;

    // Decodes the obfuscated string table and the string constants
    static {
        // Runs once when the class loads, before any instance exists, so
        // DATE_RANGE_DATE_FORMAT_STRING is set before the dateRangeDateFormat field initializer
        // reads it.
        DATE_RANGE_DATE_FORMAT_STRING = decode("");
        NO_TASK_TYPE = decode("");
        DUMMY_CONDITION = decode("");
        String[] pool = new String[34];
        pool[0] = decode("");
        pool[1] = decode("");
        pool[2] = decode("");
        pool[3] = decode("");
        pool[4] = decode("");
        pool[5] = decode("");
        pool[6] = decode("");
        pool[7] = decode("");
        pool[8] = decode("");
        pool[9] = decode("");
        pool[10] = decode("");
        pool[11] = decode("");
        pool[12] = decode("");
        pool[13] = decode("");
        pool[14] = decode("");
        pool[15] = decode("");
        pool[16] = decode("");
        pool[17] = decode("");
        pool[18] = decode("");
        pool[19] = decode("");
        pool[20] = decode("");
        pool[21] = decode("");
        pool[22] = decode("");
        pool[23] = decode("");
        pool[24] = decode("");
        pool[25] = decode("");
        pool[26] = decode("");
        pool[27] = decode("");
        pool[28] = decode("");
        pool[29] = decode("");
        pool[30] = decode("");
        pool[31] = decode("");
        pool[32] = decode("");
        pool[33] = decode("");
        STRINGS = pool;
    }

    // XORs each character with a repeating five-value key
    private static String decode(String encoded) {
        // Works on the copy from toCharArray, leaving the argument unchanged. Because XOR with the
        // same key undoes itself, applying decode twice returns the input, and interning makes
        // equal results share one String instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by position modulo 5, so characters 0, 5, 10 and so on share a
            // key.
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
