/*
 * Password request that turns a device type and sub-command into a command byte; password, time,
 * pwdStorage and keyMode are public fields for the caller to set.
 */
package com.quaroren.zima.util.protocol;

public class PasswordRequest extends CommandRequest{
	public String password;
	public int time=600000;
	public byte pwdStorage=0;
	public byte keyMode=0;
	public PasswordRequest(byte deviceType,byte subCommand){
		this.subCommand=subCommand;
		this.deviceType=deviceType;
		// For type 0x02, only the auth, password and mode sub-commands set a command, so open and
		// NPWD leave command at its inherited 0.
		if(deviceType==0x02){
			if(subCommand==SUB_COMM_AUTH){
				command=COMM_AUTH_KEY;
				}
				if(subCommand==SUB_COMM_PWD){command=COMM_CHAMKEY_KEY;}
				if(subCommand==SUB_COMM_MODE){command=COMM_CHAMODE_KEY;}
		}else{
				if(subCommand==SUB_COMM_AUTH){
					command=COMM_AUTH_LOCK;
				}
				if(subCommand==SUB_COMM_PWD){
					command=COMM_CHAMKEY_LOCK;
				}
				if(subCommand==SUB_COMM_MODE){
					command=COMM_CHAMODE_LOCK;
				}
				// NPWD maps to COMM_CHANKEY_KEY even on this non-0x02 branch.
				if(subCommand==SUB_COMM_NPWD){
					command=COMM_CHANKEY_KEY;
				}
				if(subCommand==SUB_COMM_OPEN){
					command=COMM_OPEN_BYNKEY_LOCK;
				}
			}
	}
}
