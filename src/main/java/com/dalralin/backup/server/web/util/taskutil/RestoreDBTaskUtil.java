/*
 * Builds a database restore task from a web request and describes existing restore tasks back to
 * the option template. validateTask reads the set, MySQL instance, incremental, selection lists
 * and passphrase, collecting problems in errors. getTask then loads those objects and takes the
 * backup's XML description document, reusing one cached in the user's session when its three
 * stored IDs match and otherwise asking a worker server. It marks the selected instance, databases
 * or tables in that document, writes restore flags on its root, and stores the serialised result
 * in a new RestoreDBTask. The selection lists that getTask uses are only read when validateTask
 * runs with fromClient true.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.RestoreDBTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.support.BackupObjectHolder;
import com.dalralin.backup.server.web.tree.BaseScreen;
import com.dalralin.backup.server.web.tree.DbDocumentLoader;
import com.dalralin.backup.server.web.view.TaskOptionsProvider;
import com.dalralin.backup.server.web.tree.StateIdentifier;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RestoreDBTaskUtil extends TaskUtil implements TaskOptionsProvider {

	private static Logger logger = Logger
	.getLogger(RestoreDBTaskUtil.class.getName());
	
	/**
	 * The user's session parameters, taken once in the constructor; they keep the cached document
	 * and its instance, set and incremental IDs between requests.
	 */
	protected Parameters sessionParams;
	
	/**
	 * Built lazily by getTask or injected by setTask; once non-null, getTask reuses it instead of
	 * rebuilding.
	 */
	protected RestoreDBTask task;
	protected Document doc = null;
	protected String docString;
	/**
	 * Raw selection lists from the request; either may be null when the client did not send it.
	 */
	protected String oneStateList;
	protected String twoStateList;
	
	protected String mysqlInstanceDescription = null;
	
	boolean isEncrypted;
	protected String passphrase;
	
	/**
	 * Entries split from the two lists by loadStateIDs; each one is parsed into a StateIdentifier.
	 */
	protected String[] oneStateIDs;
	protected String[] twoStateIDs;
	
	private boolean overwrite;
	private boolean keepbackup;
	private boolean useCurrentOnServer;
	private boolean useCurrentOnHost;
	public static final String RESTORE_XML_VERSON = "";
	
	public RestoreDBTaskUtil(String taskTypeUrl, User user, Host host, BackupObjectHolder backupObjectHolder, WebRequest data) {
		super(taskTypeUrl, user, host, backupObjectHolder, data);
		sessionParams = data.getUser().getSessionParams();
		
	}
	
	@Override
	public void validateTask(boolean fromClient) throws WebException, WebDisplayErrorException{
    	validateSet(false);
    	validateMYSQLInstance(false);
    	validateMYSQLIncremental(false);

    	if(fromClient){
    		validateDoc();
    		validateStateLists();
    	}
    	
    	// If loadSet throws, the passphrase check is skipped with it instead of aborting
    	// validation; errors already collected stay in errors.
    	try {
			loadSet();
	    	validatePassphrase();
		} catch (WebDisplayErrorException e) {
			//ignore
		}
		
		mysqlInstanceDescription = sessionParams.getString(lookupStrings[26],"");
	}
	
	/**
	 * Picks up a document already cached in the session; doc stays as it was when no cached entry
	 * exists.
	 */
	protected void validateDoc(){
		if(sessionParams.containsKey(lookupStrings[14])){
			doc = (Document)sessionParams.getObject(lookupStrings[14]);
		}
		
	}
	
	protected void validateStateLists() throws WebDisplayErrorException{
		oneStateList = data.getParameters().getString(lookupStrings[1]);
		twoStateList = data.getParameters().getString(lookupStrings[4]);
		
		
		// One list is enough; only when neither was sent is an error recorded.
		if(oneStateList == null && twoStateList == null){
			errors.addError(lookupStrings[5], lookupStrings[3]);
		}
		
		if (logger.isDebugEnabled()) {
			if(oneStateList != null){
				logger.debug(
						lookupStrings[0]+ oneStateList 
						+lookupStrings[2]); 
				
			}
			if(twoStateList != null){
				logger.debug(
						lookupStrings[6]+ twoStateList 
						+lookupStrings[2]); 
				
			}
		}
	}
	
	protected void validatePassphrase(){
		if(set == null) return;
		
		// A passphrase is only demanded for encrypted sets; whitespace-only input such as "  "
		// trims to length 0 and counts as missing.
		if(set.isUsingEncryption()){
			passphrase = params.getString(lookupStrings[27], null);
			if(passphrase == null || passphrase.trim().length() < 1){
				errors.addError(lookupStrings[27], lookupStrings[28]);
			}
		}
		
	}
	
	/**
	 * Relies on loadSet, loadMYSQLInstance and loadMYSQLIncremental having run, as getTask does
	 * first; the target path is the instance partition's device path.
	 */
	protected RestoreDBTask newTask() throws WebException, WebDisplayErrorException {
		return new RestoreDBTask(mysqlInstance.getMysqlInstanceID().toString(), set.getSetID(), mysqlIncremental.getIncremental().getIncrementalID(), mysqlInstance.getPartition().getDevicePath());
	}
	
	@Override
	public Task getTask() throws WebException, WebDisplayErrorException{
		if(task == null){
			loadSet();
			loadMYSQLInstance();
			loadMYSQLIncremental();
			
			loadStateIDs();
			
			// The order matters: loadDoc compares the session cache against the loaded IDs, and
			// prepDoc needs both doc and the split state IDs.
			loadDoc();
			
			prepDoc();
			
			try {
				docString = DbDocumentLoader.toXmlString(doc);
			} catch (TransformerException e) {
				throw new WebException(lookupStrings[12]); 
			}
			
			task = newTask();
			task.setDocString(docString);
			task.setInstanceDescription(mysqlInstance.getDescription());
			
		}
		
		// Applied on every call, so a task injected through setTask also receives the passphrase
		// read during validation.
		task.setPassphrase(passphrase);
		
		// Clears the cached document and its IDs once a task exists, so the next restore fetches a
		// fresh document.
		sessionParams.remove(lookupStrings[14]);			
		sessionParams.remove(lookupStrings[15]);	
		sessionParams.remove(lookupStrings[13]);	
		sessionParams.remove(lookupStrings[11]);				

		return task;
	}
	
	/**
	 * A null list becomes an empty string, and splitting that yields an empty array, so the loops
	 * in setCheckedStates simply do nothing.
	 */
	protected void loadStateIDs(){
		oneStateIDs = StringUtils.split(StringUtils.defaultString(oneStateList), "");
		twoStateIDs = StringUtils.split(StringUtils.defaultString(twoStateList), "");
	}
	
	protected void prepDoc() throws WebException, WebDisplayErrorException{
		setCheckedStates();
		
		setInstanceRestoreInfo();
	}
	
	protected void setInstanceRestoreInfo(){
		Element e=doc.getDocumentElement();
		
		// Each request flag is stored as the text "true" or "false" on the root element, next to
		// the restore XML version attribute.
		e.setAttribute(lookupStrings[31], String.valueOf(params.getBoolean(lookupStrings[31])));
		e.setAttribute(lookupStrings[34], String.valueOf(params.getBoolean(lookupStrings[34])));
		e.setAttribute(lookupStrings[33], String.valueOf(params.getBoolean(lookupStrings[33])));
		e.setAttribute(lookupStrings[35], String.valueOf(params.getBoolean(lookupStrings[35])));
		e.setAttribute(lookupStrings[32], RESTORE_XML_VERSON);
	}
	
	protected void setCheckedStates() throws WebException, WebDisplayErrorException {
		StateIdentifier si;
		
		// An instance-wide entry skips handleErrors through continue, since setInstanceState never
		// records an error.
		for(int i=0; i< oneStateIDs.length; i++){
			si = BaseScreen.parseState(oneStateIDs[i]);
			if(si.getDbIndex() == -1 ){ //set all
				setInstanceState("");
				continue;
			}
			if(si.getTableIndex() == -1 ){ //set db
				setDBState((int)si.getDbIndex(), "");
			}
			else{ //set table			
				setTableState((int)si.getDbIndex(), (int)si.getTableIndex(), "");
			}
			handleErrors();
		}
		
		for(int i=0; i< twoStateIDs.length; i++){
			si = BaseScreen.parseState(twoStateIDs[i]);
			if(si.getDbIndex() == -1 ){ //set all
				setInstanceState("");
				continue;
			}
			if(si.getTableIndex() == -1 ){ //set db
				setDBState((int)si.getDbIndex(), "");
			}
			else{ //set table			
				setTableState((int)si.getDbIndex(), (int)si.getTableIndex(), "");
			}
			handleErrors();
		}
	}
	
	
	protected void setInstanceState(String newState){
		doc.getDocumentElement().setAttribute(lookupStrings[18], newState);		
	}
	
	protected void setDBState(int dbIdx, String newState){
		// getElementsByTagName lists matching descendants in document order, so dbIdx 2 selects
		// the third database element; an index past the end returns null and records an error.
		Node dbNode = doc.getElementsByTagName(lookupStrings[17]).item(dbIdx);
		if(dbNode == null || dbNode.getNodeType() != Node.ELEMENT_NODE){
			errors.addError(lookupStrings[16], lookupStrings[19]);
		}else
		{
			((Element)dbNode).setAttribute(lookupStrings[18], newState);
		}
	}
	
	protected void setTableState(int dbIdx, int tbleIdx, String newState){
		Node dbNode = doc.getElementsByTagName(lookupStrings[17]).item(dbIdx);
		if(dbNode == null || dbNode.getNodeType() != Node.ELEMENT_NODE){
			errors.addError(lookupStrings[16], lookupStrings[19]);
		}else
		{			
			// The table index counts only inside the chosen database element: dbIdx 1 with tbleIdx
			// 0 selects the first table under the second database.
			Node tableNode = ((Element)dbNode).getElementsByTagName(lookupStrings[24]).item(tbleIdx);
			if(tableNode == null || tableNode.getNodeType() != Node.ELEMENT_NODE){
				errors.addError(lookupStrings[16], lookupStrings[25]);
			}else
			{
				((Element)tableNode).setAttribute(lookupStrings[18], newState);
			}
		}
	}
	
	protected void loadDoc() throws WebDisplayErrorException{
		Long sessionSetID = null;
		String sessionMysqlInstanceID = null;
		Long sessionMysqlIncrementalID = null;
		
		
		if(sessionParams.containsKey(lookupStrings[15])){
			sessionMysqlInstanceID = sessionParams.getString(lookupStrings[15]);			
		}
		
		if(sessionParams.containsKey(lookupStrings[13])){
			sessionSetID = sessionParams.getLong(lookupStrings[13]);			
		}
		
		if(sessionParams.containsKey(lookupStrings[11])){
			sessionMysqlIncrementalID = sessionParams.getLong(lookupStrings[11]);
		}
		
		doc = (Document)sessionParams.getObject(lookupStrings[14]);
		
		// Any missing cache entry or ID mismatch forces a reload; for example, a cached set ID of
		// 5 with a current setID of 7 discards the cached document.
		if (doc == null || 
				sessionMysqlInstanceID == null  || 
				sessionMysqlIncrementalID == null  || 
				sessionSetID == null  ||				
				!sessionMysqlInstanceID.equals(mysqlInstanceID) ||
				sessionSetID.longValue() != setID  ||
				sessionMysqlIncrementalID.longValue() != mysqlIncrementalID) {

			if(sessionParams.containsKey(lookupStrings[14])){
				sessionParams.remove(lookupStrings[14]);				
			}
			
			WorkerServerClient workerServerClient = null;
			try {
				workerServerClient = getWorkerServerClient();
			} catch (WebException e) {
				errors.addError(lookupStrings[29], e.getMessage());
				handleErrors();				
			}
			
			try {
				// The worker server builds the document for this user and host from the three
				// current IDs.
				doc = workerServerClient.loadDocument(user, host, mysqlInstanceID, setID, mysqlIncrementalID);
			} catch (ServerException e) {
				errors.addError(lookupStrings[30], e.getMessage());
				handleErrors();
			}
			
			// Save
			sessionParams.setObject(lookupStrings[14], doc);
			sessionParams.setString(lookupStrings[15], mysqlInstanceID);
			sessionParams.setLong(lookupStrings[13], setID);
			sessionParams.setLong(lookupStrings[11], mysqlIncrementalID);

		}
		handleErrors();

	}
	
	@Override
	public void putTaskOptionsForTask(Task task) throws WebException {
		// String concatenation turns a null field into the text "null". The three ID keys written
		// here are the ones putTimeIncrementalCreated checks for, so it goes on to look up the
		// creation time.
		RestoreDBTask odt = (RestoreDBTask)task;
		params.setString(lookupStrings[26], ""+odt.getInstanceDescription());
		params.setString(lookupStrings[22], ""+odt.getMysqlInstanceID());
		params.setString(lookupStrings[20], ""+odt.getMysqlIncrementalID());
		params.setString(lookupStrings[23], ""+odt.getSetID());
		
		putTimeIncrementalCreated();
		putEncryption(odt.getSetID());
	}
	
	@Override
	public void initTemplateForTask() throws WebException{
		// A missing set ID reads as -1, and the encryption lookup is skipped.
		long setID = params.getLong(lookupStrings[23], -1L);
		if(setID != -1L){
			putEncryption(setID);
		}
		
		putTimeIncrementalCreated();
	}
	
	private void putEncryption(long setID) throws WebException{
		
		try {
			// Looks up the set by primary key on this host. When the set is encrypted, two
			// template flags are raised; a missing set leaves the template unflagged.
			if(PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host).isUsingEncryption()){
				data.getTemplateParams().put(lookupStrings[7], lookupStrings[10]);
				data.getTemplateParams().put(lookupStrings[9], lookupStrings[10]);
			}
		} catch (OMException e) {
			throw new WebException(lookupStrings[8]+host.getHostName()+""); 
			
		} catch (OMNotFoundException e) {
			//ignore
		}
	}
	
	protected void putTimeIncrementalCreated() throws WebException{
		
    	
    	// Without all three IDs in the parameters, nothing can be loaded and the template gets no
    	// creation time.
    	if(! params.containsKey(lookupStrings[23]) || 
    			!params.containsKey(lookupStrings[22]) ||
    			!params.containsKey(lookupStrings[20])
    			){
    		
    		return;
    		
    	}
    	
    	validateSet(false);
    	validateMYSQLInstance(false);
    	validateMYSQLIncremental(false);

    	
		// A load failure is swallowed, so the template just lacks the creation time instead of the
		// page failing.
		try {
			
	    	loadMYSQLInstance();
	    	loadMYSQLIncremental();
	    	
			data.getTemplateParams().put(lookupStrings[21], mysqlIncremental.getIncremental().getTimeIncrementalCreated());
		} catch (WebDisplayErrorException e) {
			//ignore
		}
    	

	}
	
	@Override
	public String getTaskOptionTemplateName(){
		return lookupStrings[36];
	}

	@Override
	public void validateTaskIsPossible() {}

	@Override
	public void setTask(Task task) {
		// The cast throws ClassCastException for any task that is not a RestoreDBTask.
		this.task = (RestoreDBTask)task;		
	}
	
	@Override
	protected int[] getRequiredPermissions() {
		return RestoreDBTask.REQUIRED_PERMISSIONS;
	}
	
	@Override
	protected boolean isDefaultSave() {
		return false;
	}
	
	/**
	 * Filled once when the class loads; every key, message and attribute name used above comes
	 * from this array by index, from 0 to 36.
	 */
	private final static String lookupStrings[] ;  
	static{
		// each entry is XOR-decoded with a rolling five-character key
		String[] decoded = new String[37];
		for(int index = 0; index < decoded.length; index++){
			char[] chars = "".toCharArray();
			for(int pos = 0; pos < chars.length; pos++){
				int key;
				// The key cycles every five characters; position 7, for example, uses case 2
				// because 7 % 5 is 2.
				switch(pos % 5){
				case 0: key = 'x'; break;
				case 1: key = '['; break;
				case 2: key = ')'; break;
				case 3: key = 'Z'; break;
				default: key = 'p'; break;
				}
				chars[pos] = (char)(chars[pos] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		lookupStrings = decoded;
	}
}
