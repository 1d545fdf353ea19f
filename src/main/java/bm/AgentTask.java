/*
 * Sends one queued request through the messaging library and turns the reply into a result row.
 * The constructor registers the task with agent.startTask(); run() reads the request fields,
 * splits the button lists, builds a packet and calls the service. It then writes the outcome back
 * into the same Properties under result keys and passes them to agent.addBatch.
 */
package bm;

import com.elmerio.McashManager;
import com.elmerio.service.BMPacket;

import java.util.Properties;

import util.CommUtil;

/**
 * Task 별 요청값을 메시지 발송 처리를 하는 Class
 *
 */
public class AgentTask implements Runnable{
	
	/**
	 * Shared owner of this task: the logger, connection settings and the startTask, addBatch and
	 * endTask calls all come from here.
	 */
	Agent agent = null;
	
	/**
	 * Read through get(); run() also writes the result keys into this same object, so request and
	 * result travel as one row.
	 */
	Properties reqProp = null;
	
	/**
	 * startTask() runs at construction rather than when run() begins, and its exception
	 * propagates, so no task object is created.
	 */
	public AgentTask(Agent agent, Properties reqProp) throws Exception { 

		this.agent = agent;
		
		this.reqProp = reqProp;
		
		agent.startTask();
	}
	
	/**
	 * Missing keys read as the empty string, which every blank check in run() tests for; with no
	 * BUTTON_TYPE the type array stays null and the count stays "0".
	 */
	public String get(String key){
		
		return reqProp.getProperty(key, "");
	}

	public void run() {

		try{
		
			System.out.println("task start!!!");            
			
			agent.log.debug("request send "+reqProp.toString());
			
			String dupYn = get("DUP_YN");			//중복체크 여부
			
			String msgId = get("MSG_ID");			    
			String svcId = get("SVC_ID");			    
			String yellowId = get("YELLOW_ID");		    
			String sendMsgKind = get("SEND_MSG_KIND");	
			String phoneNo = get("PHONE_NO");			
			String tempId = get("TEMP_ID");			    
		  	String messge = get("MESSGE");
		  	String advertisementYn = get("ADVERTISEMENT_YN");
		  	String reserveDt = get("RESERVE_DT");      
		  	String imageUrl = get("IMAGE_URL");        
		  	String imageLink = get("IMAGE_LINK");      
		  	String switchSendDiv = get("SWITCH_SEND_DIV");
		  	String sendPhoneNo = get("SEND_PHONE_NO");
		  	String recvPhoneNo = get("RECV_PHONE_NO");
		  	String smsMessage = get("SMS_MESSAGE");
		  	String lmsTitle = get("LMS_TITLE");        
		  	String lmsMessage = get("LMS_MESSAGE");    
		  
		  	// BUTTON ================	    
			String buttonType = get("BUTTON_TYPE");		        
			String[] buttonTypeAry = null;
			String buttonCount = "0";
			
			String method = get("METHOD");
			String reqTime = get("REQ_TIME");		        
			
			if(!"".equals(buttonType)) {
				
				// The limit 5 caps the array at five entries and leaves further commas in the last
				// one: "A,B,C,D,E,F" gives five elements ending in "E,F" and a count of "5". Only
				// BUTTON_TYPE sets the count; the other button arrays are not checked against it.
				buttonTypeAry = buttonType.split(",", 5);		
				buttonCount = buttonTypeAry.length+"";
			}
			String buttonOrder = get("BUTTON_ORDER");	  
			String[] buttonOrderAry = null;
			
			if(!"".equals(buttonOrder)) {
				
				buttonOrderAry = buttonOrder.split(",",5);	
			}
			
			String buttonNames = get("BUTTON_NAME");     
			String[] buttonNamesAry = null;
			
			if(!"".equals(buttonNames)) {
				 
				buttonNamesAry = buttonNames.split(",",5); 	
			}
			 
			String buttonOpt1 = get("BUTTON_OPT1");     	 
			String[] buttonOpt1Ary = null;
			
			if(!"".equals(buttonOpt1)) {
				
				buttonOpt1Ary = buttonOpt1.split(",",5); 	 
			}
			
			String buttonOpt2 = get("BUTTON_OPT2");     	 
			String[] buttonOpt2Ary = null;
			
			if(!"".equals(buttonOpt2)) {
				
				buttonOpt2Ary = buttonOpt2.split(",",5); 	 
			}
			
			String buttonOpt3 = get("BUTTON_OPT3");     	 
			String[] buttonOpt3Ary = null;
			
			if(!"".equals(buttonOpt3)) {
				
				buttonOpt3Ary = buttonOpt3.split(",",5); 	 
			}
			
			String buttonOpt4 = get("BUTTON_OPT4");     	 
			String[] buttonOpt4Ary = null;
			
			if(!"".equals(buttonOpt4)) {
				
				buttonOpt4Ary = buttonOpt4.split(",",5); 	 
			}
				    	 
		    //BUTTON ================	
			
			agent.log.debug("parameter{msgId :: "+msgId+", svcId :: "+svcId+", yellowId :: "+yellowId+", sendMsgKind :: "+sendMsgKind+", phoneNo :: "+phoneNo+", tempId :: "+tempId+
							 	", messge :: "+messge+", advertisementYn :: "+advertisementYn+", reserveDt :: "+reserveDt+", imageUrl :: "+imageUrl+ ", imageLink :: "+imageLink+
						    		", switchSendDiv :: "+switchSendDiv+", sendPhoneNo :: "+sendPhoneNo+", revcPhoneNo :: "+recvPhoneNo+", smsMessge :: "+smsMessage+", lmsTitle :: "+lmsTitle+
						    			", lmsMessage :: "+lmsMessage+", buttonType :: "+buttonType+", buttonOrder :: "+buttonOrder+", buttonNames :: "+buttonNames+", buttonOpt1 :: "+buttonOpt1+
						    				", buttonOpt2 :: "+buttonOpt2+", buttonOpt3 :: "+buttonOpt3+", buttonOpt4 :: "+buttonOpt4+", reqTime :: "+reqTime+"}");
			
			String resultCode = "";
			String resultMsg = "";
			String resultMsgKind = "";
			String resultMsgSeqNo = "";
			String switchResultMsgKind = "";
			String switchResultMsgCode = "";
			String switchResultMsgMsg = "";
			String sendTime = "";
			String recvTime = "";
			String ackYn = "N";
			
			// A failure inside this block still produces a row: the code is set to 9990 with the
			// exception's message ("" when it has none), and ACK_YN stays "N".
			try{		                    
				
				// A new manager is built for each task from the agent's connection and log
				// settings.
				McashManager mm = new McashManager(
						agent.serverIp, agent.switchIp, agent.serverPort, agent.logUse, agent.logFilePath, 
						"0", "", "", agent.logLevel, agent.userEncode, agent.serverVer, agent.logDate);
				
				BMPacket packet = new BMPacket(
						agent.serverVer, agent.userEncode, svcId, yellowId, sendMsgKind, msgId, phoneNo, tempId, 
						method, "30", advertisementYn, switchSendDiv, sendPhoneNo, recvPhoneNo, 
						smsMessage, lmsTitle, lmsMessage, imageUrl, imageLink, messge,
						buttonCount, buttonTypeAry, buttonOrderAry, buttonNamesAry, buttonOpt1Ary, 
						buttonOpt2Ary, buttonOpt3Ary, buttonOpt4Ary, dupYn);
				
				// service() fills the packet's result fields, which are read back from the packet
				// below; the send and receive times come from the manager instead.
				mm.service(packet);
				
				resultCode = packet.getResultCd();
				resultMsg = packet.getResultMsg();
				resultMsgKind = packet.getResultMsgKind();
				resultMsgSeqNo = packet.getMsgSeqNo();
				switchResultMsgKind = packet.getSwitchResultMsgKind();
				switchResultMsgCode = packet.getSwitchResultCode();
				switchResultMsgMsg = packet.getSwitchResultMsg();
				sendTime = mm.getSendTime();
				recvTime = mm.getRecvTime();
				
				// "0000" gives "Y", as does 9999 or 9998, while "9997" stays "N". A null code
				// fails at startsWith and is recorded by the catch as 9990.
				if("9999".equals(resultCode) || "9998".equals(resultCode) || !resultCode.startsWith("9")) {
					 
					ackYn = "Y";
				}
					
			}catch(Exception e){
					 
				resultCode = "9990";
				resultMsg = CommUtil.getString(e.getMessage());
			}
			
			// Properties rejects null values, so a null from any getter throws here, and the outer
			// catch logs it without batching the row.
			reqProp.setProperty("ACK_YN", ackYn);
			reqProp.setProperty("RESULT_CODE", resultCode);
			reqProp.setProperty("RESULT_MSG", resultMsg);
			reqProp.setProperty("RESULT_REG_DTM", CommUtil.getTimeInfo());
			reqProp.setProperty("RESULT_MSG_KIND", resultMsgKind);
			reqProp.setProperty("RESULT_MSG_SEQ_NO", resultMsgSeqNo);
			reqProp.setProperty("SWITCH_RESULT_MSG_KIND", switchResultMsgKind);
			reqProp.setProperty("SWITCH_RESULT_CODE", switchResultMsgCode);
			reqProp.setProperty("SWITCH_RESULT_MSG", switchResultMsgMsg);
			reqProp.setProperty("RECV_TIME", recvTime);
			reqProp.setProperty("SEND_TIME", sendTime);
			
			agent.log.debug("Result resultCode : "+resultCode+" / resultMsg : "+resultMsg);
			
			// Only rows that get this far are batched; an exception earlier leaves the request
			// out.
			agent.addBatch(reqProp);
			
			System.out.println("task end !!!");            
			
		}catch (Exception e) {
			
			// The message id is logged so a request that produced no row can be traced; endTask()
			// below runs after this catch, so the task count is released either way.
			agent.log.error(e);
			agent.log.error("ERROR MSG_ID : "+get("MSG_ID"));
		}
	    
	   
		agent.endTask();
	}

}
