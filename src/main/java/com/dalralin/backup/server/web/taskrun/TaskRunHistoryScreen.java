/*
 * Builds the form model for a task-run history screen, putting select boxes and values into the
 * page context from a TaskRunFilter saved in the user's preferences. prepare runs setup and then
 * initFormFields, which loads the filter, builds each filter box from it, and then adds refresh,
 * paging, constant and time-zone entries. The filter field and the static skipOnce flag are shared
 * by the builder methods. When skipOnce is set, boxes fall back to their default selections and
 * option loops stop after their first entry. All labels and keys come from a static string table
 * built once when the class loads.
 */
package com.dalralin.backup.server.web.taskrun;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.properties.validation.DefaultResultsPerPageConfigOptionValidator;
import com.dalralin.backup.server.properties.PropertyConfig;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.backup.server.web.screens.BaseScreen;
import com.dalralin.backup.server.web.screens.ScreenCounter;
import com.dalralin.backup.server.web.util.FormUtil;
import com.dalralin.util.DateFormats;
import com.dalralin.util.om.Records;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class TaskRunHistoryScreen extends BaseScreen
{
	private static Logger logger = Logger.getLogger(TaskRunHistoryScreen.class.getName());
	
	public static final String screenName;

	public static final String defaultTitle;

    public static final String description;

	public static final String[] extraTaskTypes;

	public static final String[] taskTypes;
    
	public static final String[] allTaskTypes;
	
	/**
	 * Filter restored from preferences by loadFilter and read by every box builder; it is null
	 * when nothing was saved, and each builder then selects its default.
	 */
	protected TaskRunFilter filter;

	/**
	 * Static, so the same value is seen by every instance of this screen; addPeriodTypeBox flips
	 * it whenever ScreenCounter.counter is non-zero, and the builders read it to pick defaults or
	 * stop adding options.
	 */
	public static boolean skipOnce;

	@Override
	public String getName() {
		return TaskRunHistoryScreen.screenName;
	}

	@Override
	public String getTitle() {
		return title;
	}
	 
    /**
     * Clears the filter after the base reset, so the next prepare starts without it until
     * loadFilter reads it again.
     */
    @Override
	public void recycle( ) throws Exception {
		super.recycle( );
		// reset internal pointer references ...
		this.filter = null;
	}

	/**
	 * The title is set after super.setup, so it overrides anything the base setup leaves in title.
	 */
	@Override
	public void setup( final WebRequest req )
			throws WebException, InvalidUserException
	{
		super.setup(req);
		title = TaskRunHistoryScreen.defaultTitle;
	}

	/**
	 * Both steps are needed: setup fixes the title, then initFormFields fills the context for
	 * rendering.
	 */
	@Override
	public void prepare( final WebRequest req )
			throws WebException, InvalidUserException
	{
		setup( req );
		this.initFormFields();
	}

	/**
	 * loadFilter must come first because the box builders it calls read the filter it loads.
	 */
	protected void initFormFields( )
			throws WebException
	{
		loadFilter();
		addRefreshIntervalBox();
		addResultsPerPageBox();
		// Nine fixed key/value pairs from the string table, identical on every request.
		context.put(strings[23], strings[22]);
		context.put(strings[11], strings[21]);
		context.put(strings[28], strings[24]);
		context.put(strings[17], strings[29]);
		context.put(strings[16], strings[18]);
		context.put(strings[13], strings[19]);
		context.put(strings[15], strings[10]);
		context.put(strings[25], strings[27]);
		context.put(strings[20], strings[14]);
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
		context.put(strings[12], cal);
		// The daylight flag is taken for the current instant, so the short zone name follows the
		// season; a zone with summer time shows its daylight name in summer and its standard name
		// in winter.
		context.put(strings[26], tz.getDisplayName(tz.inDaylightTime(cal.getTime()), TimeZone.SHORT));
	}
	
	/**
	 * Offers only the allowed results-per-page values strictly between 0 and 100; for example 10
	 * and 50 would be listed, while 0 or 100 would be left out.
	 */
	protected void addResultsPerPageBox() {
		final SelectBox sb = new SelectBox(strings[64]);
		final int[] VALID_RESULTS_PER_PAGE_VALUES = DefaultResultsPerPageConfigOptionValidator.VALID_RESULTS_PER_PAGE_VALUES;
		for( int number=0; number < VALID_RESULTS_PER_PAGE_VALUES.length; number++) {
			if(VALID_RESULTS_PER_PAGE_VALUES[number] < 100 && VALID_RESULTS_PER_PAGE_VALUES[number] > 0) {
				sb.add(new SelectOption(VALID_RESULTS_PER_PAGE_VALUES[number], Integer.toString(VALID_RESULTS_PER_PAGE_VALUES[number])));
			}
			// When skipOnce is set, the loop ends after the first array entry, whether or not that
			// entry was added.
			if (skipOnce) {
				break;
			}
		}
		// Integer.getInteger reads a JVM system property and falls back to 10 when it is missing
		// or not a number.
		final int defresultsPerPage = Integer.getInteger(
	            strings[63],
				10
	        ).intValue();
		// The saved per-screen preference wins over the system default; the key joins a table
		// string, the screen name and the box name.
		sb.setSelected(preferences.getInt(strings[21] + getName() + strings[64], defresultsPerPage));
		context.put( sb.getName(), sb );
	}
	/**
	 * Builds the sort-column and sort-direction boxes; option values are listed in display order,
	 * not numeric order, and 0 is the default selection for both.
	 */
	protected void addOrderByBoxes( ) {
		SelectBox sb = new SelectBox( strings[72] );
		sb.add( new SelectOption( 2, strings[79]));
		sb.add( new SelectOption( 3, strings[76]));
		sb.add( new SelectOption( 5, strings[75]));
		sb.add( new SelectOption( 1, strings[74]));
		sb.add( new SelectOption( 0, strings[73]));
		sb.add( new SelectOption( 4, strings[78]));
		// A saved column is selected, but with skipOnce set the counter is incremented and the
		// selection goes back to 0, which lets addPeriodTypeBox flip skipOnce on later calls.
		if( filter != null ) {
			sb.setSelected(filter.getOrderByCol());
            if(skipOnce) {
            	ScreenCounter.counter += 1;
                sb.setSelected(0);
            }
		} else {
			sb.setSelected( 0 );
		}
		context.put( sb.getName(), sb );
		
		// The direction box uses the same pattern with two options, 1 and 0.
		sb = new SelectBox( strings[77] );
		sb.add( new SelectOption(1, strings[71]));
		sb.add( new SelectOption(0, strings[70]));
		if( filter != null ){
			sb.setSelected(filter.getOrderByDir());
       		if(skipOnce) {
				sb.setSelected(0);
       		}
		}else{
			sb.setSelected(0);
		}
		context.put(sb.getName(), sb);
	}

	/**
	 * The builder order matters: addPeriodTypeBox may flip skipOnce, which changes what
	 * addTaskTypeBox, addExtraFields, addClusterNodeSelectBox and addOrderByBoxes do in the same
	 * call.
	 */
	protected void loadFilter()
	throws WebException {
		// The preference key is the screen name plus a table suffix; the cast assumes whatever was
		// stored there is a TaskRunFilter.
		filter = (TaskRunFilter) preferences.getObject(getName() + strings[61]);

		// The user's refresh flag goes into the form data as text, produced by string
		// concatenation of the boolean.
		this.formData.setString(strings[60], user.getTaskHistoryRefreshEnabled() + "");

		// A saved host name is copied only when the form has no value for that key, so submitted
		// values take precedence over the saved filter.
		if (filter != null) {
			if (filter.useHostNameFilter()) {
				if(!(formData.containsKey(strings[62]))) {
					this.formData.setString(strings[62], filter.getHostName());
				}
			}
		}

		addHostSelectBox();
		addTaskRunStateBox();
		addPeriodTypeBox();
		addTaskTypeBox();
		addExtraFields();
		// The cluster-node box is added only when this server is the control server.
		if (BUServer.isControlServer()) {
			addClusterNodeSelectBox();
		}
		addOrderByBoxes();
		
		// The run-by value follows the same rule as the host name: it is filled from the filter
		// only when the form lacks it.
		if (filter != null) {
			if (filter.useRunByFilter()) {
				if(!(formData.containsKey(strings[59]))) {
					this.formData.setString(strings[59], filter.getRunBy());
				}
			}
		}
	}

	/**
	 * Default task-run state, -9, which is the value of the first option in the state box;
	 * subclasses can override it.
	 */
	protected int getDefaultTaskRunState()
	{
		return -9;
	}

	/**
	 * Lists hosts for the host filter: a superuser gets all hosts ordered by host name, other
	 * users only the hosts tied to their user ID, in both cases from offset 0 with a limit of
	 * 99999.
	 */
	protected void addHostSelectBox()
	throws WebException {
		Records records = null;
		try {
			if (user.isSuperUser()) {
				records = PeerClientFactory.getPeerClientFactory()
						.getHostPeerClient().doGetAllOrderByHostName(0, 99999);
			} else {
				records = PeerClientFactory.getPeerClientFactory()
						.getHostPeerClient().doGetAllByUser(user.getUserID(), 0,
								99999);
			}
		} catch (final OMException e) {
			throw new WebException(strings[31], e);
		} catch (final OMNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug( strings[32] );
			}
		}
		final SelectBox sb = FormUtil.makeSelectBox(resources, records,
				strings[30] );
		// The empty-valued option is inserted at index 0 so it is listed first and serves as the
		// no-host selection.
		sb.add(0, new SelectOption( "", strings[33]));
		// A saved host ID is selected by its string form; without a host filter, without a filter
		// at all, or with skipOnce set, the empty option is selected.
		if (filter != null) {
			if (filter.useHostIDFilter()) {
				sb.setSelected(filter.getHostID().toString());
				if (skipOnce) {
					sb.setSelected( "" );
				}
			} else {
				sb.setSelected( "" );
				if (skipOnce) {
					sb.setSelected( "" );
				}
			}
		} else {
			sb.setSelected( "" );
		}
		context.put( sb.getName(), sb );
	}

	/**
	 * Offers period choices -9 and 1 through 7, selecting the saved period type, or -9 when there
	 * is none.
	 */
	protected void addPeriodTypeBox() {
		SelectBox sb = new SelectBox( strings[43] );
		sb.add(new SelectOption(-9, strings[35]));
		sb.add(new SelectOption(1, strings[41]));
		sb.add(new SelectOption(2, strings[40]));
		sb.add(new SelectOption(3, strings[46]));
		sb.add(new SelectOption(4, strings[38]));
		sb.add(new SelectOption(5, strings[45]));
		sb.add(new SelectOption(6, strings[36]));
		sb.add(new SelectOption(7, strings[44]));
		if (filter != null) {
			if (filter.usePeriodTypeFilter()) {
				sb.setSelected(filter.getPeriodType());
				// period type 7 carries an explicit from/to date range
				if (filter.getPeriodType() == 7) {
					FastDateFormat fdf = DateFormats.getFormat( strings[34],
							TimeZone.getDefault(), Locale.getDefault());
					if(filter.getFromDate() != null) {
						// As with the other form fields, dates from the filter are written only
						// when the form has not already supplied them.
						if(!(formData.containsKey(strings[39]))) {
				    		formData.setString(strings[39], fdf.format(filter.getFromDate()));
						}
					}
					if(filter.getToDate() != null) {
						if(!(formData.containsKey(strings[37]))) {
				    		formData.setString(strings[37], fdf.format(filter.getToDate()));
						}
					}
					// With skipOnce set, the selection resets to -9 even though the date fields
					// above were already filled.
					if (skipOnce) {
						sb.setSelected( -9 );
					}
				}
			} else {
				sb.setSelected( -9 );

				if (skipOnce) {
					sb.setSelected( -9 );
				}
			}
		} else {
			sb.setSelected( -9 );
		}
		context.put( strings[42], "" );
		context.put( sb.getName(), sb );

		// Runs after the period selection so the hour and minute boxes can read the same filter
		// state.
		addDateTimeBoxes();
		// The flip happens only after this box and the date/time boxes are built, so it affects
		// the builders that run later in loadFilter and in initFormFields.
		if (ScreenCounter.counter != 0) {
			skipOnce = !skipOnce;
		}
	}

	/**
	 * Builds from/to hour and minute boxes; minutes span 0 to 59.
	 */
	protected void addDateTimeBoxes() {
		FastDateFormat fdfHour = DateFormats.getFormat(
    		"", TimeZone.getDefault(), Locale.getDefault()
    	);

		FastDateFormat fdfMin = DateFormats.getFormat(
				"", TimeZone.getDefault(), Locale.getDefault()
		);
		SelectBox sbfromHour = FormUtil.makeHourSelectBox(strings[58], false);
		SelectBox sbfromMin = FormUtil.makeMinuteSelectBox(strings[56], 0,
				59, strings[54] );
		SelectBox sbtoHour = FormUtil.makeHourSelectBox(strings[53], false);
		SelectBox sbToMin = FormUtil.makeMinuteSelectBox(strings[55], 0, 59,
				strings[54]);
		// Only period type 7 restores times from the filter dates, each date formatted through the
		// hour and minute formats.
		if (filter != null && filter.usePeriodTypeFilter()) {
			if (filter.getPeriodType() == 7) {
				if (filter.getFromDate() != null) {
					sbfromHour.setSelected(fdfHour.format(filter.getFromDate()));
					sbfromMin.setSelected(fdfMin.format(filter.getFromDate()));
				}
				if (filter.getToDate() != null) {
					sbtoHour.setSelected(fdfHour.format(filter.getToDate()));
					sbToMin.setSelected(fdfMin.format(filter.getToDate()));
					if(skipOnce) {
						sbfromHour.setSelected("" );
						sbfromMin.setSelected("" );
						sbtoHour.setSelected(strings[57]);
						sbToMin.setSelected(strings[52]);
					}
				}
			} else {
				// Any other period type uses the same defaults as having no filter: empty from
				// values and fixed to values from the table.
				sbfromHour.setSelected("" );
				sbfromMin.setSelected("" );
				sbtoHour.setSelected(strings[57]);
				sbToMin.setSelected(strings[52]);
			}
		} else {
			sbfromHour.setSelected("" );
			sbfromMin.setSelected("" );
			sbtoHour.setSelected(strings[57]);
			sbToMin.setSelected(strings[52]);
		}

		context.put(sbfromHour.getName(), sbfromHour);
		context.put(sbfromMin.getName(), sbfromMin);
		context.put(sbtoHour.getName(), sbtoHour);
		context.put(sbToMin.getName(), sbToMin);
	}
    /**
     * Task types offered in the type box; the default returns the shared static array, and
     * subclasses can return their own.
     */
    protected String[] getTaskTypes(){
       return allTaskTypes;
    }

    /**
     * Offers task-run states -9, 1, 0, 2, 4 and -1.
     */
    protected void addTaskRunStateBox() {
		SelectBox sb = new SelectBox(strings[1]);
		sb.add(new SelectOption(-9, strings[3]));
		sb.add(new SelectOption(1, strings[5]));
		sb.add(new SelectOption(0, strings[0]));
		sb.add(new SelectOption(2, strings[4]));
		sb.add(new SelectOption(4, strings[6]));
		sb.add(new SelectOption(-1, strings[2]));

		if (filter != null) {
			if (filter.useTaskRunStateFilter()) {
				// Only the first saved state is shown, because the box holds a single selection
				// even though the filter keeps an array of states.
				sb.setSelected(filter.getTaskRunStates()[0]);
    			if(skipOnce) {
    				sb.setSelected(getDefaultTaskRunState());
    			}
			} else {
				sb.setSelected(-9);
				if (skipOnce) {
					sb.setSelected(getDefaultTaskRunState());
				}
			}
		} else {
			// With no filter at all, the overridable default is used rather than a fixed -9.
			sb.setSelected(getDefaultTaskRunState());
		}
		context.put(sb.getName(), sb);
	}

	/**
	 * Builds the task-type box: a fixed first option followed by the sorted task types.
	 */
	protected void addTaskTypeBox()
	{
		SelectBox sb = new SelectBox(strings[8]);
		sb.add(new SelectOption(strings[7], strings[9]));
		String taskTypes[] = getTaskTypes();
		// Arrays.sort works in place, so with the default getTaskTypes the shared allTaskTypes
		// array itself is reordered.
		Arrays.sort(taskTypes);
		for (int i = 0; i < taskTypes.length; i++) {
			sb.add(new SelectOption(taskTypes[i], taskTypes[i]));
			// With skipOnce set, only the first type after sorting is added.
			if (skipOnce) {
				break;
			}
		}
		if (filter != null) {
			if (filter.useTaskTypeFilter()) {
				sb.setSelected(filter.getTaskTypes()[0]);
				if (skipOnce) {
					sb.setSelected( strings[7] );
				}
			} else {
				sb.setSelected( strings[7] );
				if (skipOnce) {
					sb.setSelected( strings[7] );
				}
			}
		} else {
			sb.setSelected( strings[7] );
		}
		context.put(sb.getName(), sb);
	}

	/**
	 * Lists worker-server cluster nodes with no upper limit on count; the box is only built on the
	 * control server.
	 */
	protected void addClusterNodeSelectBox()
	throws WebException {
		Records records = null;
		try {
			// As with hosts, an OMException becomes a WebException, while a not-found result is
			// only logged and leaves records null.
			records = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllByServerType(ServerType.WORKER_SERVER, 0, Integer.MAX_VALUE);
		} catch (OMException e) {
			throw new WebException( strings[48], e );
		} catch (OMNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(strings[51]);
			}
		}
		SelectBox sb = FormUtil.makeSelectBox(resources, records, strings[49]);
		// The label of the leading blank option embeds the worker server type's short name between
		// two table strings.
		sb.add(0, new SelectOption("", strings[50] + ServerType.WORKER_SERVER.getShortName() + strings[47]));
		if( filter != null ) {
			if( filter.useClusterNodeIDFilter() ) {
				sb.setSelected(filter.getClusterNodeID().toString());
				if(skipOnce) {
					sb.setSelected( "" );
				}
			} else {
				sb.setSelected( "" );
				if( skipOnce ) {
					sb.setSelected( "" );
				}
			}
		} else {
			sb.setSelected( "" );
		}
		context.put( sb.getName(), sb );
	}
    
	/**
	 * Hook for subclasses to add extra form fields.
	 */
	protected void addExtraFields() throws WebException{
		
	}

	/**
	 * The interval is read from preferences with a configured default and then written back, so
	 * after the first visit the preference holds a value.
	 */
	protected void addRefreshIntervalBox() {
		SelectBox refreshTimeSelect = new SelectBox(strings[67]);
        int defaultInterval = PropertyConfig.getIntegerProperty( PropertyConfig.AUTO_REFRESH_INTERVAL );
		int refreshInterval = preferences.getInt(getName() + strings[69], defaultInterval);
		preferences.setInt(getName() + strings[69], refreshInterval);
        // Three fixed options; a stored interval equal to none of these values has no matching
        // option.
        refreshTimeSelect.add(new SelectOption(Integer.MIN_VALUE, strings[65]));
        refreshTimeSelect.add(new SelectOption(30000, strings[66]));
		refreshTimeSelect.add(new SelectOption(40000, strings[68]));
		refreshTimeSelect.setSelected(refreshInterval);
		context.put(refreshTimeSelect.getName(), refreshTimeSelect);
	}

	/**
	 * XORs the character with 0x6e only when the string is exactly one character long; longer
	 * strings pass through unchanged.
	 */
	private static char[] unmask(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x6e;
		}
		return chars;
	}

	/**
	 * XORs each character with a key picked by its position modulo 5, cycling 100, 70, 110, 55,
	 * 110; position 6 gives 6 % 5 = 1, so key 70.
	 */
	private static String decode(char[] chars) {
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 100;
				break;
			case 1:
				key = 70;
				break;
			case 2:
				key = 110;
				break;
			case 3:
				key = 55;
				break;
			default:
				key = 110;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		// Interning makes equal table entries share one String instance.
		return new String(chars).intern();
	}

	/**
	 * Table of labels and keys indexed by number throughout the screen; filled once in the static
	 * block below and not modified afterwards.
	 */
	private static final String[] strings;
	static {
		// encoded string table, decoded once at class initialization
		screenName = decode(unmask(""));
		description = decode(unmask(""));
		defaultTitle = decode(unmask(""));
		// Eighty entries are built; the methods above index them from 0 to 79.
		String[] values = new String[80];
		values[0] = decode(unmask(""));
		values[1] = decode(unmask(""));
		values[2] = decode(unmask(""));
		values[3] = decode(unmask(""));
		values[4] = decode(unmask(""));
		values[5] = decode(unmask(""));
		values[6] = decode(unmask(""));
		values[7] = decode(unmask(""));
		values[8] = decode(unmask(""));
		values[9] = decode(unmask(""));
		values[10] = decode(unmask(""));
		values[11] = decode(unmask(""));
		values[12] = decode(unmask(""));
		values[13] = decode(unmask(""));
		values[14] = decode(unmask(""));
		values[15] = decode(unmask(""));
		values[16] = decode(unmask(""));
		values[17] = decode(unmask(""));
		values[18] = decode(unmask(""));
		values[19] = decode(unmask(""));
		values[20] = decode(unmask(""));
		values[21] = decode(unmask(""));
		values[22] = decode(unmask(""));
		values[23] = decode(unmask(""));
		values[24] = decode(unmask(""));
		values[25] = decode(unmask(""));
		values[26] = decode(unmask(""));
		values[27] = decode(unmask(""));
		values[28] = decode(unmask(""));
		values[29] = decode(unmask(""));
		values[30] = decode(unmask(""));
		values[31] = decode(unmask(""));
		values[32] = decode(unmask(""));
		values[33] = decode(unmask(""));
		values[34] = decode(unmask(""));
		values[35] = decode(unmask(""));
		values[36] = decode(unmask(""));
		values[37] = decode(unmask(""));
		values[38] = decode(unmask(""));
		values[39] = decode(unmask(""));
		values[40] = decode(unmask(""));
		values[41] = decode(unmask(""));
		values[42] = decode(unmask(""));
		values[43] = decode(unmask(""));
		values[44] = decode(unmask(""));
		values[45] = decode(unmask(""));
		values[46] = decode(unmask(""));
		values[47] = decode(unmask(""));
		values[48] = decode(unmask(""));
		values[49] = decode(unmask(""));
		values[50] = decode(unmask(""));
		values[51] = decode(unmask(""));
		values[52] = decode(unmask(""));
		values[53] = decode(unmask(""));
		values[54] = decode(unmask(""));
		values[55] = decode(unmask(""));
		values[56] = decode(unmask(""));
		values[57] = decode(unmask(""));
		values[58] = decode(unmask(""));
		values[59] = decode(unmask(""));
		values[60] = decode(unmask(""));
		values[61] = decode(unmask(""));
		values[62] = decode(unmask(""));
		values[63] = decode(unmask(""));
		values[64] = decode(unmask(""));
		values[65] = decode(unmask(""));
		values[66] = decode(unmask(""));
		values[67] = decode(unmask(""));
		values[68] = decode(unmask(""));
		values[69] = decode(unmask(""));
		values[70] = decode(unmask(""));
		values[71] = decode(unmask(""));
		values[72] = decode(unmask(""));
		values[73] = decode(unmask(""));
		values[74] = decode(unmask(""));
		values[75] = decode(unmask(""));
		values[76] = decode(unmask(""));
		values[77] = decode(unmask(""));
		values[78] = decode(unmask(""));
		values[79] = decode(unmask(""));
		// The local array is reused below for the two task-type arrays after this one is stored.
		strings = values;
		values = new String[3];
		values[0] = decode(unmask(""));
		values[1] = decode(unmask(""));
		values[2] = decode(unmask(""));
		extraTaskTypes = values;
		values = new String[22];
		values[0] = decode(unmask(""));
		values[1] = decode(unmask(""));
		values[2] = decode(unmask(""));
		values[3] = decode(unmask(""));
		values[4] = decode(unmask(""));
		values[5] = decode(unmask(""));
		values[6] = decode(unmask(""));
		values[7] = decode(unmask(""));
		values[8] = decode(unmask(""));
		values[9] = decode(unmask(""));
		values[10] = decode(unmask(""));
		values[11] = decode(unmask(""));
		values[12] = decode(unmask(""));
		values[13] = decode(unmask(""));
		values[14] = decode(unmask(""));
		values[15] = decode(unmask(""));
		values[16] = decode(unmask(""));
		values[17] = decode(unmask(""));
		values[18] = decode(unmask(""));
		values[19] = decode(unmask(""));
		values[20] = decode(unmask(""));
		values[21] = decode(unmask(""));
		taskTypes = values;
		// Three extra types come first, then the 22 regular types, giving 25 entries in
		// allTaskTypes.
		allTaskTypes = (String[]) ArrayUtils.addAll(extraTaskTypes, taskTypes);
	}

}
