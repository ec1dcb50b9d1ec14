/*
 * Holds user-search criteria and turns them into SQL text: a filter condition from getFilterString
 * and an ordering clause from getOrderByString. Username and email take part whenever they are
 * non-null, while each boolean flag takes part only when its paired use field is true, so a flag
 * value can be kept without filtering on it. Each flag criterion tests one bit of
 * UserPeer.FLAGS_COL through getFlagFilterString. All clause text is assembled from the fixed
 * fragments in filterSqlParts.
 */
package com.dalralin.backup.server.om;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class UsersFilter implements Serializable
{
	public static final long serialVersionUID = 1L;
	private String username = null;
	private String email = null;
	private Boolean enabled = null;
	/**
	 * Each use field gates the flag declared just above it. When a use field is true, its flag
	 * must be non-null, because getFlagFilterString takes a primitive boolean and unboxing null
	 * throws NullPointerException.
	 */
	private Boolean useEnabled = false;
	private Boolean superUser = null;
	private Boolean useSuperUser = false;
	private Boolean canAddHost = null;
	private Boolean useCanAddHost = false;
	private Boolean canAddUser = null;
	private Boolean useCanAddUser = false;
	private Boolean canChangePass = null;
	private Boolean useCanChangePass = false;
	private Boolean mustChangePass = null;
	private Boolean useMustChangePass = false;
	private User user = null;
	
	
	private static transient Logger logger = Logger.getLogger(UsersFilter.class.getName());

	
	
	public static final int ORDER_BY_USER_NAME = 0;
	public static final int ORDER_BY_EMAIL = 1;
	
	public static final int ORDER_ASC = 0;
	public static final int ORDER_DESC = 1;
	
	/**
	 * Defaults sort by username, ascending.
	 */
	private int orderByCol = ORDER_BY_USER_NAME;
	private int orderByDir = ORDER_ASC;	
	
	/**
	 * Shared fragments addressed by index. 0 and 1 end a flag test for a clear or set bit and 2
	 * opens it. 5, 4 and 3 wrap a text match. 6 and 7 follow the column for ascending and
	 * descending. 8 opens the ordering clause and 9 goes between criteria.
	 */
	private static final String[] filterSqlParts = { "", "", "", "", "", "", "", "", "", "" };
	
	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public Boolean getEnabled()
	{
		return enabled;
	}

	public void setEnabled(Boolean enabled)
	{
		this.enabled = enabled;
	}

	public Boolean getSuperUser()
	{
		return superUser;
	}

	public void setSuperUser(Boolean superUser)
	{
		this.superUser = superUser;
	}

	public Boolean getCanAddHost()
	{
		return canAddHost;
	}

	public void setCanAddHost(Boolean canAddHost)
	{
		this.canAddHost = canAddHost;
	}

	public Boolean getCanAddUser()
	{
		return canAddUser;
	}

	public void setCanAddUser(Boolean canAddUser)
	{
		this.canAddUser = canAddUser;
	}

	public Boolean getCanChangePass()
	{
		return canChangePass;
	}

	public void setCanChangePass(Boolean canChangePass)
	{
		this.canChangePass = canChangePass;
	}

	public Boolean getMustChangePass()
	{
		return mustChangePass;
	}

	public void setMustChangePass(Boolean mustChangePass)
	{
		this.mustChangePass = mustChangePass;
	}



	public int getOrderByCol()
	{
		return orderByCol;
	}

	public void setOrderByCol(int orderByCol)
	{
		this.orderByCol = orderByCol;
	}

	public int getOrderByDir()
	{
		return orderByDir;
	}

	public void setOrderByDir(int orderByDir)
	{
		this.orderByDir = orderByDir;
	}

	/**
	 * Appends one clause per active criterion in a fixed order: username, email, enabled, super
	 * user, can add host, can add user, can change password, must change password. Fragment 9 goes
	 * before a clause only when the buffer already holds text. For example, with only email and
	 * useSuperUser set, the result is the email clause, fragment 9, then the super-user bit test.
	 */
	public String getFilterString()
	{
		StringBuffer o = new StringBuffer("");
		
		if(username != null)
		{
			o.append(this.getUsernameFilterString());
		}
		
		if(email != null)
		{
			if(!o.toString().equals("") )
			{
				o.append(filterSqlParts[9]);
			}
			o.append(this.getEmailFilterString());
		}
		// Unboxing the use fields here means a use field set to null throws NullPointerException.
		if(useEnabled)
		{
			if(!o.toString().equals(""))
			{
				o.append(filterSqlParts[9]);
			}
			o.append(this.getEnabledFilterString());
		}
		if(useSuperUser)
		{
			if(!o.toString().equals("") )
			{
				o.append(filterSqlParts[9]);
			}
			o.append(this.getSuperUserFilterString());
		}
		if(useCanAddHost)
		{
			if(!o.toString().equals("") )
			{
				o.append(filterSqlParts[9]);
			}
			o.append(this.getCanAddHostFilterString());
		}
		if(useCanAddUser)
		{
			if(!o.toString().equals(""))
			{
				o.append(filterSqlParts[9]);
			}
			o.append(this.getCanAddUserFilterString());
		}
		if(useCanChangePass)
		{
			if(!o.toString().equals(""))
			{
				o.append(filterSqlParts[9]);
			}
			o.append(this.getCanChangePassFilterString());
		}
		if(useMustChangePass)
		{
			if(!o.toString().equals(""))
			{
				o.append(filterSqlParts[9]);
			}
			o.append(this.getMustChangePassFilterString());
		}
		
		return o.toString();
	}
	
	
	/**
	 * Each permission maps to its own power-of-two bit: enabled 1, super user 2, can change
	 * password 4, must change password 8, can add user 16, can add host 32.
	 */
	protected String getMustChangePassFilterString()
	{
		return getFlagFilterString(UserPeer.FLAGS_COL, 8, mustChangePass);
	}
	protected String getCanChangePassFilterString()
	{
		return getFlagFilterString(UserPeer.FLAGS_COL, 4, canChangePass);
	}
	protected String getCanAddUserFilterString()
	{
		return getFlagFilterString(UserPeer.FLAGS_COL, 16, canAddUser);
	}
	protected String getCanAddHostFilterString()
	{
		return getFlagFilterString(UserPeer.FLAGS_COL, 32, canAddHost);
	}
	protected String getSuperUserFilterString()
	{
		return getFlagFilterString(UserPeer.FLAGS_COL, 2, superUser);
	}
	
	protected String getEnabledFilterString()
	{
		return getFlagFilterString(UserPeer.FLAGS_COL, 1, enabled);
	}
	protected String getEmailFilterString()
	{
		StringBuffer o = new StringBuffer(filterSqlParts[5]);
		// The email is upper-cased, then passed to escapeSql, which doubles single quotes, before
		// it is placed between fragments 4 and 3. A null email would throw here, so
		// getFilterString checks for null before calling.
		o.append(UserPeer.EMAIL_ADDRESS_COL).append(filterSqlParts[4]).append(StringEscapeUtils.escapeSql(email.toUpperCase())).append(filterSqlParts[3]);
		
		return o.toString();
	}
	private Object getUsernameFilterString() 
	{
		StringBuffer o = new StringBuffer(filterSqlParts[5]);
		// Same shape as the email clause, matched against UserPeer.USERNAME_COL.
		o.append(UserPeer.USERNAME_COL).append(filterSqlParts[4]).append(StringEscapeUtils.escapeSql(username.toUpperCase())).append(filterSqlParts[3]);
		return o.toString();
	}

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}
	/**
	 * Builds fragment 8, the chosen column, a space, then a direction fragment. Any orderByDir
	 * other than ORDER_DESC takes the ascending fragment.
	 */
	public String getOrderByString()
	{
		StringBuffer o = new StringBuffer(filterSqlParts[8]);
		String col = null;
		
		// Only the two ORDER_BY constants select a column.
		switch(orderByCol)
		{
		case ORDER_BY_EMAIL:
			col = UserPeer.EMAIL_ADDRESS_COL;
			break;
		case ORDER_BY_USER_NAME:
			col = UserPeer.USERNAME_COL;
			break;
		}
		o.append(col).append(" ");
		o.append(orderByDir == ORDER_DESC ? filterSqlParts[7] : filterSqlParts[6]);
				
		return o.toString();
	}
	
	/**
	 * Emits fragment 2, the column name, then the bit as decimal text, so flagBit 32 appends "32".
	 * It ends with fragment 1 when the bit should be set, or fragment 0 when it should be clear.
	 */
	protected String getFlagFilterString(String columnName, int flagBit, boolean operand)
	{
		StringBuffer o = new StringBuffer("");
		o.append(filterSqlParts[2]).append(columnName).append("");
		o.append(flagBit).append("");
		if(operand)
			o.append(filterSqlParts[1]);
		else
			o.append(filterSqlParts[0]);
		return o.toString();
	}

	public Boolean useEnabled()
	{
		return useEnabled;
	}

	public void setUseEnabled(Boolean useEnabled)
	{
		this.useEnabled = useEnabled;
	}

	public Boolean useSuperUser()
	{
		return useSuperUser;
	}

	public void setUseSuperUser(Boolean useSuperUser)
	{
		this.useSuperUser = useSuperUser;
	}

	public Boolean useCanAddHost()
	{
		return useCanAddHost;
	}

	public void setUseCanAddHost(Boolean useCanAddHost)
	{
		this.useCanAddHost = useCanAddHost;
	}



	public Boolean useCanAddUser()
	{
		return useCanAddUser;
	}



	public void setUseCanAddUser(Boolean useCanAddUser)
	{
		this.useCanAddUser = useCanAddUser;
	}



	public Boolean useCanChangePass()
	{
		return useCanChangePass;
	}



	public void setUseCanChangePass(Boolean useCanChangePass)
	{
		this.useCanChangePass = useCanChangePass;
	}



	public Boolean useMustChangePass()
	{
		return useMustChangePass;
	}



	public void setUseMustChangePass(Boolean useMustChangePass)
	{
		this.useMustChangePass = useMustChangePass;
	}
}
