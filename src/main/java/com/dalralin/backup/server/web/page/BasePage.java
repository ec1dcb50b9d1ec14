/*
 * Abstract base for request-handling pages. handle casts the generic Request to WebRequest and
 * passes it to the subclass's execute. initRequest rejects a missing user, and a control-panel
 * user unless allowsCpUser is overridden to return true. It then copies the request's errors,
 * parameters, session parameters and template context into fields and runs initPage. handle never
 * calls initRequest itself, so these fields stay null until a subclass does. checkErrors and
 * checkTransId turn a non-empty error table or an invalid transaction id into exceptions. recycle
 * clears every per-request field so the instance can serve another request.
 */
package com.dalralin.backup.server.web.page;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.Recyclable;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.backup.server.web.support.ErrorCheckable;
import com.dalralin.util.DateFormats;
import com.dalralin.util.web.InvalidTransIDException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.Request;
import com.dalralin.util.web.Screen;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.Transaction;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.velocity.context.Context;

public abstract class BasePage extends Screen implements ErrorCheckable,Recyclable {
	 private static Logger log = Logger.getLogger(BasePage.class.getName());

	/**
	 * Per-request state: recycle sets all ten of these fields back to null, so any field added
	 * here must also be cleared there.
	 */
	protected String screenName = null;
	protected Parameters parameters = null;
	protected Errortable errors = null;
	protected Parameters sessionParams = null;
	protected User user = null;
	protected Context context = null;
	protected WebRequest request = null;
	protected String transId = null;
	protected FastDateFormat dateFormat = null;
	protected Transaction transaction = null;

    /**
     * Static, so one value is shared by every page instance; WorkerServerPage inverts it in its
     * constructor and reads it in recycle and resolveWorkerClient.
     */
    public static boolean countEnabled;

    /**
     * Drops every reference so a reused instance carries nothing from the previous request;
     * subclasses override this and call super first.
     */
    @Override
    public void recycle() throws Exception
    {    	
    	this.screenName = null;
    	this.parameters = null;
    	this.sessionParams = null;
    	this.errors = null;
    	this.user = null;
    	this.context = null;
    	this.request = null;
    	this.dateFormat = null;
    	this.transId = null;
    	this.transaction = null;
    }
    
    
    /**
     * 
     * @throws WebException
     * @throws InvalidUserException
     */
    protected void initRequest(WebRequest request) throws WebException, InvalidUserException
    {
    	this.request = request;
    	this.user = this.request.getUser();
    	// Both user checks come before any field is copied, so a rejected request leaves errors,
    	// parameters and context as they were, which is null after recycle.
    	if( this.user == null )
    	{
    		throw new InvalidUserException(strings[3]);
    	}
    	
    	if( this.user.isCPUser() && !this.allowsCpUser() ) 
    	{
    		throw new InvalidUserException(strings[4]);
    	}
    	
    	// Errors, parameters and context are shared with the request object rather than copied, so
    	// entries added through these fields are visible through the request too.
    	this.errors = this.request.getErrors();
    	this.parameters = this.request.getParameters();
    	this.sessionParams = this.request.getUser().getSessionParams();
    	this.context = this.request.getContext();
    	
    	// initPage must run last because putDateFormat writes into the context set just above.
    	this.initPage();
    }
    
    /**
     * Runs the page for the given request.
     */
    @Override
    public void handle(final Request r) throws WebException, InvalidUserException
    {
    	// A Request that is not a WebRequest fails this cast with ClassCastException before
    	// execute runs.
    	this.execute((WebRequest)r);
    }
    
   public abstract void execute(WebRequest request) throws WebException, InvalidUserException;
    
    
    @Override
    public  void checkErrors() throws WebDisplayErrorException {
    	// A single entry is enough to abort, and the exception message is the whole table's
    	// toString; this uses the errors field, so initRequest must have run first.
    	if( this.errors.size() > 0) {
    		if( log.isDebugEnabled()) {
    			log.debug(strings[1]+this.errors.toString()+strings[2]);
    		}
    		throw new WebDisplayErrorException(this.errors.toString());
    	}
    }
    
	/**
	 * 
	 * @throws InvalidTransIDException
	 */
	public void checkTransId() throws InvalidTransIDException 
	{
		// Depends on the request field set by initRequest; the debug line and the exception use
		// different entries of the string table.
		if( !this.request.hasValidTransId() ) {
			if( log.isDebugEnabled() ) {
				log.debug(strings[6]);
			}
			throw new InvalidTransIDException(strings[5]);
		}
	}

    
    protected String messageOf(Throwable t) {
    	String msg = t.getMessage();
    	// Replacing null with an empty string lets callers append the message without producing
    	// the text null.
    	if( msg == null )msg = "";
    	return msg;
    }
    
    protected void putDateFormat(){
        // The format is fetched from DateFormats on every call and put only into the context; the
        // dateFormat field is not set here.
        FastDateFormat format = DateFormats.getDateFormat();
        this.context.put(strings[0], format);
    }

    /**
     * Init class members until next request comes
     */
    protected void initPage() {
        this.putDateFormat();
    }

    /**
     * By default control panel users are NOT allowed to log in.
     */
    protected boolean allowsCpUser() {
    	// Default refusal; a subclass returning true here lets control-panel users through the
    	// check in initRequest.
    	return false;
    }
    /*****************************************************************
     Encrypted Strings Used, Warning! Do Not Translate
      *****************************************************************/
    private static final String[] strings = new String[7];

    /**
     * Fills the string table once at class load; entry 0 is the context key for the date format, 1
     * and 2 wrap the error text in the debug log, 3 and 4 are the user-rejection messages, and 5
     * and 6 are used by checkTransId.
     */
    static 
            {
        strings[0] = decode( "");
        strings[1] = decode( "");
        strings[2] = decode( "");
        strings[3] = decode( "");
        strings[4] = decode( "");
        strings[5] = decode( "");
        strings[6] = decode( "");

    }

    /**
     * XORs each character with a key chosen by its position modulo 5, so the five keys repeat in a
     * cycle; for example position 7 gives 7 % 5 = 2 and uses key 110. Applying it twice returns
     * the input, and the result is interned.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
   /*****************************************************************
     Encrypted Strings END
    *****************************************************************/

}
