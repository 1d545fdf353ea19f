/*
 * Builds and reads the fixed-width byte records of a mobile message-sending request and its
 * response. A send packet comes from one of two constructors: the short one for the XJ00 layout,
 * and the long one for the later layouts, which carry a button list and a message that is
 * encrypted when it can be. verificate checks field sizes and codes, getBytes writes the fields in
 * order behind a six-wide byte count, and clientLog renders the same fields as text. A receive
 * packet comes from the no-argument constructor and is filled by setBytes. Both getBytes and
 * setBytes choose their layout from ver, so ver must be set before either call.
 */
package com.elmerio.service;

import com.elmerio.core.McashException;
import com.elmerio.core.Packet;
import com.elmerio.util.AES256Cipher;
import com.elmerio.util.CommonUtil;

import java.io.UnsupportedEncodingException;

/**
 * <dl>
 * <dt>BMPacket Class</dt>
 * <dd>설명: 모바일 알림톡 요청, 응답 패킷 처리 클래스</dd>
 * </dl>
 */
public class BMPacket extends Packet {
	// 공통부
    private String length               = "";        // 전문 길이(본문 데이터의 길이)
    /**
     * Constant record code written first after the length header. getType returns it even on a
     * parsed response; the code actually received is kept in resType.
     */
    private final String type           = "BMRQ";      // 전문 코드
    /**
     * Selects the record layout in getBytes, setBytes, verificate and clientLog. XJ00 picks the
     * first layout; every other value, including empty, takes the button-list layout.
     */
    private String ver					= "";
    private String sendCharSet          = "";        // 전송 전문 캐릭터셋 U: UTF8, E: EUC-KR, 미정의시 EUC-KR
    private String cryptGb              = "";        // 암복호화 구분자		1: 암호화 안함, 2: 암호화
    private String svcId                = "";        // 업체코드
    private String yellowId             = "";        // 카카오 발신 프로파일 키
    private String sendMsgKind          = "";        // 전송Kind
    private String tradeId              = "";        // 거래번호
    private String phoneNo              = "";        // 수신자 전화번호
    private String tempId               = "";        // 알림톡 템플릿 아이디
    // XJ00
    private String message              = "";        // 메시지
    private String method               = "";        // 발송수단
    private String timeOut              = "";        // 최종 EXPIRE 시각
    private String buttonName 		    = "";        // 버튼 이름
    private String buttonUrl			= "";        // 버튼 URL
    private String imageUrl				= "";        // 이미지 URL
    private String imageLink			= "";        // 이미지 링크 URL
    // XJ01
    private String adFlag               = "";        // 광고 FLAG
    private String lmsTitle2            = "";        // 제목2
    private String lmsMessage           = "";        // LMS 메시지
    /**
     * Filled only for ver XJ05. It holds the byte count of lmsMessage in the packet charset.
     */
    private String lmsMessageLength     = "";        // LMS 메시지 길이

    private String imageUrl2			= "";        //이미지URL2
    private String imageLink2			= "";        //이미지링크URL2

    /**
     * Byte count of the stored message in the packet charset. For the button-list layout it is
     * written as a four-wide field just before the message.
     */
    private String messageLength        = "";        // XJ01 메시지 길이
    /**
     * Kept as text and parsed with Integer.parseInt in getBytes and clientLog, so it must hold a
     * plain number such as "0" or "2".
     */
    private String buttonCnt            = "";        // XJ01 버튼 개수
    /**
     * The per-button arrays below are indexed by button position. getBytes reads buttonType,
     * buttonOrder and buttonNames at indexes 0 to buttonCnt-1, so these three need at least that
     * many entries.
     */
    private String[] buttonType;                        // XJ01 버튼 타입
    private String[] buttonOrder;                       // XJ01 버튼 순서
    private String[] buttonNames;                       // XJ01 버튼 명
    private String[] opt1;                              // XJ01 버튼 옵션1
    private String[] opt2;                              // XJ01 버튼 옵션2
    private String[] opt3;                              // XJ01 버튼 옵션3
    private String[] opt4;                              // XJ01 버튼 옵션4
    private String dupYn                = "";        // 중복여부

    // 응답
    private String resType              = "";
    /**
     * Response-only fields, filled by setBytes in the order they appear on the wire.
     */
    private String msgSeqNo				= "";
    private String actDate				= "";
    private String resultMsgKind		= "";

    private String switchSendDiv        = "";        // XJ00 전환발송구분
    private String sendPhoneNo          = "";        // XJ00 발신전화번호
    private String recvPhoneNo          = "";        // XJ00 수신전화번호
    private String smsMessage           = "";        // XJ00 SMS메시지
    private String lmsTitle             = "";        // XJ00 메시지 제목

    // XJ02 이상 응답
    private String switchResultMsgKind	= "";
    /**
     * The three switch fields are filled only when ver is XJ02, XJ03, XJ04 or XJ05 at parse time;
     * otherwise they keep their empty defaults.
     */
    private String switchResultCode		= "";
    private String switchResultMsg		= "";

    /**
     * <b>BMPacket.java 생성자(수신전문)</b>
     */
    public BMPacket() {
        // Expects a 345-byte response: the 241 bytes of base fields setBytes always reads, plus 2
        // + 2 + 100 switch-result bytes. ver starts empty here, so setBytes reads those extra 104
        // bytes only after setVer sets XJ02 to XJ05.
        setRecvSize(345);
    }

    /**
     * <b>BMPacket.java 생성자(송신전문-XJ00)</b>
     */
    public BMPacket(String ver, String charSet, String svcId, String yellowId, String sendMsgKind,
                    String tradeId, String phoneNo, String tempId, String message, String method,
                    String timeOut, String buttonName, String buttonUrl, String imageUrl,
                    String imageLink, String switchSendDiv, String sendPhoneNo, String recvPhoneNo,
                    String smsMessage, String lmsTitle) {
        // 공통부
        this.ver = CommonUtil.nullChk(ver).trim();
        // Stores the charset name used later by getCharSet. The XJ01 constructor measures message
        // lengths with it; this constructor does not.
        this.setCharSet(CommonUtil.nullChk(charSet).trim());
        // Only the exact text "UTF-8" maps to U. Any other value, including "utf-8", "EUC-KR" or
        // an empty string after nullChk, maps to E.
        this.sendCharSet = CommonUtil.nullChk(charSet).trim().equals("UTF-8") ? "U" : "E";
        // The XJ00 request is sent with cryptGb 1 and no encryption. The XJ01 constructor sets 2
        // and encrypts message, or 1 when the message could not be encrypted.
        this.cryptGb = "1";
        // Every argument is passed through nullChk and trimmed, so a null argument ends up as a
        // stored string rather than null, and the getBytes layout never meets a null common field.
        this.svcId = CommonUtil.nullChk(svcId).trim();
        this.yellowId = CommonUtil.nullChk(yellowId).trim();
        this.sendMsgKind = CommonUtil.nullChk(sendMsgKind).trim();
        this.tradeId = CommonUtil.nullChk(tradeId).trim();
        this.phoneNo = CommonUtil.nullChk(phoneNo).trim();
        this.tempId = CommonUtil.nullChk(tempId).trim();

        // XJ00
        this.message = CommonUtil.nullChk(message).trim();
        this.method = CommonUtil.nullChk(method).trim();
        this.timeOut = CommonUtil.nullChk(timeOut).trim();
        this.buttonName = CommonUtil.nullChk(buttonName).trim();
        this.buttonUrl = CommonUtil.nullChk(buttonUrl).trim();
        this.imageUrl = CommonUtil.nullChk(imageUrl).trim();
        this.imageLink = CommonUtil.nullChk(imageLink).trim();
        this.switchSendDiv = CommonUtil.nullChk(switchSendDiv).trim();
        this.sendPhoneNo = CommonUtil.nullChk(sendPhoneNo).trim();
        this.recvPhoneNo = CommonUtil.nullChk(recvPhoneNo).trim();
        this.smsMessage = CommonUtil.nullChk(smsMessage).trim();
        this.lmsTitle = CommonUtil.nullChk(lmsTitle).trim();

        // The XJ00 response has no switch-result fields, so 241 bytes covers everything setBytes
        // reads for this version.
        setRecvSize(241);
    }

    /**
     * <b>BMPacket.java 생성자(송신전문-XJ01)</b>
     */
    public BMPacket(String ver, String charSet, String svcId, String yellowId,
                    String sendMsgKind, String tradeId, String phoneNo, String tempId,
                    String method, String timeOut, String adFlag,
                    String switchSendDiv, String sendPhoneNo, String recvPhoneNo, String smsMessage, String lmsTitle,
                    String lmsMessage, String imageUrl, String imageLink, String message,
                    String buttonCnt, String[] buttonType, String[] buttonOrder, String[] buttonNames,
                    String[] opt1, String[] opt2, String[] opt3, String[] opt4, String dupYn) {
        // 공통부
        this.ver 				= CommonUtil.nullChk(ver).trim();
        // The charset set here is read back by getCharSet a few lines below to count message
        // bytes, so this call has to come before those counts.
        this.setCharSet(CommonUtil.nullChk(charSet).trim());
        this.sendCharSet 		= CommonUtil.nullChk(charSet).trim().equals("UTF-8") ? "U" : "E";
        // Optimistic flag. The catch below lowers it to 1 if encryption throws.
        this.cryptGb 			= "2";
        this.svcId 				= CommonUtil.nullChk(svcId).trim();
        this.yellowId 			= CommonUtil.nullChk(yellowId).trim();
        this.sendMsgKind 		= CommonUtil.nullChk(sendMsgKind).trim();
        this.tradeId 			= CommonUtil.nullChk(tradeId).trim();
        this.phoneNo 			= CommonUtil.nullChk(phoneNo).trim();
        this.tempId 			= CommonUtil.nullChk(tempId).trim();

        // XJ01
        this.method 			= CommonUtil.nullChk(method).trim();
        this.timeOut 			= CommonUtil.nullChk(timeOut).trim();
        this.adFlag 			= CommonUtil.nullChk(adFlag).trim();
        this.switchSendDiv 		= CommonUtil.nullChk(switchSendDiv).trim();
        this.sendPhoneNo 		= CommonUtil.nullChk(sendPhoneNo).trim();
        this.recvPhoneNo 		= CommonUtil.nullChk(recvPhoneNo).trim();
        this.smsMessage 		= CommonUtil.nullChk(smsMessage).trim();
        this.lmsTitle2 	        = CommonUtil.nullChk(lmsTitle).trim();
        this.imageUrl2 			= CommonUtil.nullChk(imageUrl).trim();
        this.imageLink2 		= CommonUtil.nullChk(imageLink).trim();

        //encrypt message
        try {
            // The cipher is built from the already trimmed phoneNo and tradeId, so those two
            // fields must be assigned before this point. Any exception here, including one caused
            // by a null message, is caught below.
            AES256Cipher aes256 = new AES256Cipher(this.phoneNo, this.tradeId);
            message		= aes256.aesStrEncode(message);
        } catch (Exception e) {
            e.printStackTrace();
            // the message stays plain text, so the flag must say so
            this.cryptGb = "1";
        }

        // messageLength is taken from the stored message value, which is the encrypted text when
        // encryption succeeded (cryptGb 2) and the plain text otherwise (cryptGb 1). The stored
        // message is not trimmed after encryption, unlike the other fields.
        this.message = CommonUtil.nullChk(message);
        try {
            // Counts bytes, not characters, in the packet charset. If that charset is unsupported,
            // the exception is printed and messageLength keeps its empty default.
            this.messageLength 	= Integer.toString(this.message.getBytes(this.getCharSet()).length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // lmsMessage and its length are filled only for XJ05. For every other version they stay
        // empty, and getBytes writes them only for XJ05 as well.
        if ("XJ05".equals(this.ver)) {
            this.lmsMessage         = CommonUtil.nullChk(lmsMessage).trim();
            try {
                this.lmsMessageLength	= Integer.toString(this.lmsMessage.getBytes(this.getCharSet()).length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // buttonCnt is nullChk'd but not trimmed. A value such as " 1" would make Integer.parseInt
        // throw later in getBytes and clientLog.
        this.buttonCnt			= CommonUtil.nullChk(buttonCnt);
        // The button arrays are stored as given, not copied, so a caller changing them afterwards
        // changes what getBytes writes.
        this.buttonType 		= buttonType;
        this.buttonOrder		= buttonOrder;
        this.buttonNames 		= buttonNames;
        this.opt1 				= opt1;
        // When opt2 is missing but opt1 exists, opt2 becomes a same-length array of nulls.
        // getBytes then takes the indexed branch for opt2 instead of the blank branch. The same
        // rule gives opt4 the length of opt3.
        this.opt2 				= opt2 != null ? opt2 : opt1 != null ? new String[opt1.length] : null;
        this.opt3 				= opt3;
        this.opt4 				= opt4 != null ? opt4 : opt3 != null ? new String[opt3.length] : null;
        this.dupYn				= dupYn;

        // XJ02 to XJ05 responses carry the 104 switch-result bytes, so they expect 345 bytes.
        // Every other version, XJ01 included, expects the 241-byte base response.
        if (("XJ02".equals(this.ver) || "XJ03".equals(this.ver)) || ("XJ04".equals(this.ver) || "XJ05".equals(this.ver))) {
            setRecvSize(345);
        } else {
            setRecvSize(241);
        }
    }

    @Override
    public byte[] getBytes(String charSet) throws McashException {
        // Builds the body first and inserts the length header at the end, because the header has
        // to hold the body's encoded byte count.
        StringBuffer sb = new StringBuffer();

        try {
            // 공통부
            sb.append(paddingC(type, 4));								//전문구분코드
            sb.append(paddingC(ver, 4));								// 버전정보
            sb.append(paddingC(sendCharSet, 1));						// 전송 캐릭터셋
            sb.append(paddingC(cryptGb, 1));							// 암복호화 구분자
            // The key sequence comes from the parent class. It is written here so the receiver can
            // tell which key applies to an encrypted message.
            sb.append(paddingC(getKeySeq(), 1));								// 복호화를 위한 Key정보
            sb.append(paddingC(svcId, 32));								// 업체코드
            sb.append(paddingC(yellowId, 60));							// 카카오 발신 프로파일 키
            sb.append(paddingC(sendMsgKind, 2));						// 전송Kind
            sb.append(paddingC(tradeId, 40));							// 거래번호

            sb.append(paddingC(phoneNo, 16));							// 전화번호
            sb.append(paddingC(tempId, 30));							// 알림톡 템플릿 아이디

            // The XJ00 tail has fixed widths 2000+2+5+30+500+300+300+1+16+16+80+20 = 3270 bytes.
            // With the 191-byte common part the body is 3461 bytes, so the header reads 3461.
            if ("XJ00".equals(ver)) {
                // KAKAO 구분 START
                sb.append(paddingC(message, 2000));								// 메시지
                sb.append(paddingC(method, 2));									// 발송수단
                sb.append(paddingC(timeOut, 5));								// 최종 EXPIRE 시각
                sb.append(paddingC(buttonName, 30));							// 버튼 이름
                sb.append(paddingC(buttonUrl, 500));							// 버튼 URL
                sb.append(paddingC(imageUrl, 300));								// 이미지 URL
                sb.append(paddingC(imageLink, 300));							// 이미지 링크 URL
                sb.append(paddingC(switchSendDiv, 1));							// 전환발송구분
                sb.append(paddingC(sendPhoneNo, 16));							// 발신전화번호
                sb.append(paddingC(recvPhoneNo, 16));							// 수신전화번호
                sb.append(paddingC(smsMessage, 80));							// SMS메시지
                sb.append(paddingC(lmsTitle, 20));								// 메시지 제목
                // KAKAO 구분 END
            } else {
                // KAKAO PLUS 구분 START
                sb.append(paddingC(method, 2));									// 발송수단
                sb.append(paddingC(timeOut, 5));								// 최종 EXPIRE 시각
                sb.append(paddingC(adFlag, 1));
                sb.append(paddingC(switchSendDiv, 1));							// 전환발송구분
                sb.append(paddingC(sendPhoneNo, 16));							// 발신전화번호
                sb.append(paddingC(recvPhoneNo, 16));							// 수신전화번호
                // The SMS width here matches the limit verificate applies: 90 for XJ05, 80
                // otherwise.
                if ("XJ05".equals(ver)) {
                    sb.append(paddingC(smsMessage, 90));							// SMS메시지
                } else {
                    sb.append(paddingC(smsMessage, 80));							// SMS메시지
                }

                // This layout uses lmsTitle2, imageUrl2 and imageLink2, the fields the XJ01
                // constructor fills. It does not use the XJ00 lmsTitle, imageUrl and imageLink.
                sb.append(paddingC(lmsTitle2, 40));								// 메시지 제목
                sb.append(paddingC(imageUrl2, 200));							// 이미지 URL
                sb.append(paddingC(imageLink2, 200));							// 이미지 링크 URL

                // messageLength was counted at construction in getCharSet, while the field below
                // is sized in the charSet argument. The two match only when both charsets are the
                // same.
                sb.append(paddingC(messageLength, 4));							// 메시지 길이
                // The message has no fixed width: its field is exactly as wide as its own bytes in
                // charSet. This is why the preceding four-wide length field is needed to find
                // where the button data starts.
                sb.append(paddingC(message, message.getBytes(charSet).length));	// 메시지

                sb.append(paddingC(buttonCnt, 1));			                // 버튼개수
                // A non-numeric buttonCnt throws NumberFormatException here, which is reported as
                // 9991. A count of 0 writes no button entries.
                int eachCnt = Integer.parseInt(buttonCnt);

                //buttonCnt == 0 이면 버튼정보 패턴 없음
                if (eachCnt >= 1) {
                    // Each button adds 2+1+60 = 63 bytes. A WL or AL button adds 400 more for two
                    // options, and an AL button under XJ04 or XJ05 adds another 400. Example: two
                    // AL buttons under XJ05 add 2 × (63+800) = 1726 bytes.
                    for (int i = 0; i < eachCnt; i ++) {
                        sb.append(paddingC(buttonType[i], 2));				// 버튼타입
                        sb.append(paddingC(buttonOrder[i], 1));			    // 버튼순서
                        sb.append(paddingC(buttonNames[i], 60));			// 버튼명

                        // Only WL and AL buttons carry option fields. Any other type, such as a
                        // plain delivery button, has just type, order and name.
                        if ("WL".equals(buttonType[i]) || "AL".equals(buttonType[i])) {
                            // An option value is written only when its array is non-null and has an
                            // entry for this button. In any other case, 200 blank bytes keep the
                            // record at its fixed width.
                            if (opt1 != null && i < opt1.length) {
                                sb.append(paddingC(opt1[i], 200));              // 버튼 옵션1
                            } else {
                                sb.append(paddingC("", 200));
                            }

                            if (opt2 != null && i < opt2.length) {
                                sb.append(paddingC(opt2[i], 200));              // 버튼 옵션2
                            } else {
                                sb.append(paddingC("", 200));
                            }

                            // Options 3 and 4 exist only for AL buttons in XJ04 and XJ05. A WL
                            // button in these versions, and AL buttons in XJ02 and XJ03, get just
                            // options 1 and 2.
                            if (("XJ04".equals(ver) && "AL".equals(buttonType[i])) || ("XJ05".equals(ver) && "AL".equals(buttonType[i]))) {
                                if (opt3 != null && i < opt3.length) {
                                    sb.append(paddingC(opt3[i], 200));              // 버튼 옵션3
                                } else {
                                    sb.append(paddingC("", 200));
                                }

                                if (opt4 != null && i < opt4.length) {
                                    sb.append(paddingC(opt4[i], 200));              // 버튼 옵션4
                                } else {
                                    sb.append(paddingC("", 200));
                                }
                            }
                        }
                    }
                }
                // The XJ05 long message goes after the buttons as a four-wide byte count followed
                // by the text at its own byte length, the same pattern as the main message.
                if ("XJ05".equals(ver)) {
                    sb.append(paddingC(lmsMessageLength, 4));
                    sb.append(paddingC(lmsMessage, lmsMessage.getBytes(charSet).length));
                }

                // KAKAO PLUS 구분 END
            }

            // The header counts only the body bytes, not its own six. A 3461-byte body gives a
            // 3467-byte record.
            String len = Integer.toString(sb.toString().getBytes(charSet).length);
            // Inserting at index 0 puts the length ahead of the BMRQ code, the same order setBytes
            // reads: six length bytes, then the four-byte code.
            sb.insert(0, paddingC(len, 6));
            return sb.toString().getBytes(charSet);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name anywhere in the encoding steps is reported as 9990,
            // separately from other failures.
            throw new McashException("9990", "지원되지 않는 charSet", e);
        } catch (Exception e) {
            // Every other failure becomes 9991. This includes a null or too-short button array, a
            // null field reaching paddingC, and a non-numeric buttonCnt.
            throw new McashException("9991", "송신패킷 처리 오류", e);
        }
    }

    @Override
    public void setBytes(byte[] bytes) throws McashException {
        // count is the running byte offset into the response. Each read is followed by advancing
        // it by that field's width, so a width change must be made in both places.
        int count = 0;
        try {
            // 공통부
            setLength(byteToString(bytes, count, 6));
            count += 6;

            setResType(byteToString(bytes, count, 4));
            count += 4;

            // 버전정보는 건너뜀
            count += 4;

            setSendCharSet(byteToString(bytes, count, 1));
            count += 1;

            setCryptGb(byteToString(bytes, count, 1));
            count += 1;

            // The key sequence and the result code and message are stored through setters
            // inherited from the parent class.
            setKeySeq(byteToString(bytes, count, 1));
            count += 1;

            setSvcId(byteToString(bytes, count, 32));
            count += 32;


            // The response has no sender-profile field, so sendMsgKind follows svcId directly,
            // unlike the request layout.
            setSendMsgKind(byteToString(bytes, count, 2));
            count += 2;

            setTradeId(byteToString(bytes, count, 40));
            count += 40;

            //응답 처리
            setMsgSeqNo(byteToString(bytes, count, 30));
            count += 30;

            // The action date takes 14 bytes, enough for a date and time written as digits only.
            setActDate(byteToString(bytes, count, 14));
            count += 14;

            setResultMsgKind(byteToString(bytes, count, 2));
            count += 2;

            // The result code and message read here are the main outcome. For XJ02 to XJ05, the
            // switch fields below describe the fallback send.
            setResultCd(byteToString(bytes, count, 4));
            count += 4;

            setResultMsg(byteToString(bytes, count, 100));
            count += 100;

            // This test uses this.ver, not the version bytes skipped above. A caller must
            // therefore set ver before parsing, or a longer response is read only up to byte 241.
            if (("XJ02".equals(this.ver) || "XJ03".equals(this.ver)) || ("XJ04".equals(this.ver) || "XJ05".equals(this.ver))) {
                setSwitchResultMsgKind(byteToString(bytes, count, 2));
                count += 2;

                setSwitchResultCode(byteToString(bytes, count, 2));
                count += 2;

                setSwitchResultMsg(byteToString(bytes, count, 100));
                count += 100;
            }


        } catch (Exception e) {
            // Any failure, such as a response shorter than the offsets being read, becomes 9992
            // after the stack trace is printed.
            e.printStackTrace();
            throw new McashException("9992", "수신값 파싱 오류", e);
        }
    }

    @Override
    public void verificate() throws McashException {
        // Checks run in a fixed order and the first one that fails throws. A caller sees only one
        // error code per call, even when several fields are out of range.
        try {
            // This compares the one-letter wire code, not the charset name. The constructors
            // always produce E or U, so a failure here means setSendCharSet was used.
            if (!getSendCharSet().equals("E") && !getSendCharSet().equals("U")) {
                throw new McashException("9103", "결제요청자료 오류입니다. \\n\\n charSet 확인 요망");
            }
            // strLength is the length check used throughout. Its UnsupportedEncodingException is
            // turned into 9990 by the catch at the end.
            if (strLength(getSvcId()) > 32) {
                throw new McashException("9104", "결제요청자료 오류입니다. \\n\\n svcId 확인 요망");
            }
            if (strLength(getYellowId()) > 60) {
                throw new McashException("9105", "결제요청자료 오류입니다. \\n\\n yellowId 확인 요망");
            }
            // Only the send kinds AT, FT, FP, SS and SL are accepted.
            if (!getSendMsgKind().equals("AT") && !getSendMsgKind().equals("FT")
                && !getSendMsgKind().equals("FP") && !getSendMsgKind().equals("SS")
                && !getSendMsgKind().equals("SL")) {
                throw new McashException("9106", "결제요청자료 오류입니다. \\n\\n sendMsgKind 확인 요망");
            }
            if (strLength(getTradeId()) > 40) {
                throw new McashException("9107", "결제요청자료 오류입니다. \\n\\n tradeId 확인 요망");
            }
            // The phone number is rejected when it is longer than 16. It is also rejected when
            // switchSendDiv is N and the number does not start with 821, meaning a number given in
            // international form with the leading zero dropped.
            if (strLength(getPhoneNo()) > 16 || ("N".equals(getSwitchSendDiv()) && !getPhoneNo().startsWith("821"))) {
                throw new McashException("9108", "결제요청자료 오류입니다. \\n\\n phoneNo 확인 요망");
            }
            if (strLength(getTempId()) > 30) {
                throw new McashException("9109", "결제요청자료 오류입니다. \\n\\n tempId 확인 요망");
            }
            // This 2000 limit equals the fixed XJ00 width. For the button-list layout the stored
            // message may be the encrypted text, and that is what gets measured.
            if (strLength(getMessage()) > 2000) {
                throw new McashException("9110", "결제요청자료 오류입니다. \\n\\n message 확인 요망");
            }
            if (strLength(getMethod()) > 2) {
                throw new McashException("9111", "결제요청자료 오류입니다. \\n\\n method 확인 요망");
            }
            if (strLength(getTimeOut()) > 5) {
                throw new McashException("9112", "결제요청자료 오류입니다. \\n\\n timeOut 확인 요망");
            }
            if (strLength(getButtonName()) > 30) {
                throw new McashException("9113", "결제요청자료 오류입니다. \\n\\n buttonName 확인 요망");
            }
            if (strLength(getButtonUrl()) > 500) {
                throw new McashException("9114", "결제요청자료 오류입니다. \\n\\n buttonUrl 확인 요망");
            }
            if (strLength(getImageUrl()) > 300) {
                throw new McashException("9115", "결제요청자료 오류입니다. \\n\\n imageUrl 확인 요망");
            }
            if (strLength(getImageLink()) > 300) {
                throw new McashException("9116", "결제요청자료 오류입니다. \\n\\n imageLink 확인 요망");
            }
            // The second image fields have their own 200 limits but reuse the 9115 and 9116 codes
            // of the XJ00 image fields, so a caller cannot tell the two apart by code.
            if (strLength(getImageUrl2()) > 200) {
                throw new McashException("9115", "결제요청자료 오류입니다. \\n\\n imageUrl 확인 요망");
            }
            if (strLength(getImageLink2()) > 200) {
                throw new McashException("9116", "결제요청자료 오류입니다. \\n\\n imageLink 확인 요망");
            }
            if (strLength(getSwitchSendDiv()) > 1) {
                throw new McashException("9117", "결제요청자료 오류입니다. \\n\\n switchSendDiv 확인 요망");
            }
            if (strLength(getSendPhoneNo()) > 16) {
                throw new McashException("9118", "결제요청자료 오류입니다. \\n\\n sendPhoneNo 확인 요망");
            }
            if (strLength(getRecvPhoneNo()) > 16) {
                throw new McashException("9119", "결제요청자료 오류입니다. \\n\\n recvPhoneNo 확인 요망");
            }
            // The SMS limit follows the XJ05 width of 90 and the 80 used by every other layout.
            if ("XJ05".equals(ver)) {
                if (strLength(getSmsMessage()) > 90) {
                    throw new McashException("9120", "결제요청자료 오류입니다. \\n\\n smsMessage 확인 요망");
                }
            } else {
                if (strLength(getSmsMessage()) > 80) {
                    throw new McashException("9120", "결제요청자료 오류입니다. \\n\\n smsMessage 확인 요망");
                }
            }
            if (strLength(getLmsTitle()) > 20) {
                throw new McashException("9121", "결제요청자료 오류입니다. \\n\\n lmsTitle 확인 요망");
            }
            // lmsTitle2 shares code 9121 with lmsTitle but allows 40 instead of 20, matching its
            // wider field in getBytes.
            if (strLength(getLmsTitle2()) > 40) {
                throw new McashException("9121", "결제요청자료 오류입니다. \\n\\n lmsTitle 확인 요망");
            }
            // A dupYn of Y is rejected on its own, whatever the other fields hold. Null or any
            // other value passes.
            if ("Y".equals(dupYn)) {
                throw new McashException("9122", "결제요청자료 오류입니다. \\n\\n msgId 중복 확인 요망");
            }

            // lmsMessage stays empty unless ver is XJ05, so this check can only fail for XJ05
            // packets.
            if (strLength(getLmsMessage()) > 2000) {
                throw new McashException("9123", "결제요청자료 오류입니다. \\n\\n lmsMessage 확인 요망");
            }
        } catch (UnsupportedEncodingException e) {
            throw new McashException("9990", "지원되지 않는 charSet", e);
        }
    }

    @Override
    public String clientLog() {
        // The XJ00 branch lists the same fields getBytes writes for XJ00. The other branch lists
        // the button-list fields, though in a different order than on the wire.
        StringBuilder logBuf = new StringBuilder();

        logBuf.append("send >> ");
        logBuf.append("INFO : ");
        logBuf.append("type : [" + getType() + "] ");
        logBuf.append("ver : [" + getVer() + "] ");
        logBuf.append("charSet : [" + getSendCharSet() + "] ");
        logBuf.append("cryptGb : [" + getCryptGb() + "] ");
        logBuf.append("keySeq : [" + getKeySeq() + "] ");
        logBuf.append("svcId : [" + getSvcId() + "] ");
        logBuf.append("yellowId : [" + getYellowId() + "] ");
        logBuf.append("sendMsgKind : [" + getSendMsgKind() + "] ");
        logBuf.append("tradeId : [" + getTradeId() + "] ");
        logBuf.append("phoneNo : [" + getPhoneNo() + "] ");
        logBuf.append("tempId : [" + getTempId() + "] ");

        // Branches on the same ver test as getBytes, so the log shows the layout that was actually
        // sent.
        if ("XJ00".equals(getVer())) {
            // KAKAO 구분 START
            logBuf.append("message : [" + getMessage() + "] ");
            logBuf.append("method : [" + getMethod() + "] ");
            logBuf.append("timeOut : [" + getTimeOut() + "] ");
            logBuf.append("buttonName : [" + getButtonName() + "] ");
            logBuf.append("buttonUrl : [" + getButtonUrl() + "] ");
            logBuf.append("imageUrl : [" + getImageUrl() + "] ");
            logBuf.append("imageLink : [" + getImageLink() + "] ");
            logBuf.append("switchSendDiv : [" + getSwitchSendDiv() + "] ");
            logBuf.append("sendPhoneNo : [" + getSendPhoneNo() + "] ");
            logBuf.append("recvPhoneNo : [" + getRecvPhoneNo() + "] ");
            logBuf.append("smsMessage : [" + getSmsMessage() + "] ");
            logBuf.append("lmsTitle : [" + getLmsTitle() + "] ");
            // KAKAO 구분 END
        } else {
            // KAKAO PLUS 구분 START
            logBuf.append("method : [" + getMethod() + "] ");
            logBuf.append("timeOut : [" + getTimeOut() + "] ");
            logBuf.append("adFlag : [" + getAdFlag() + "] ");

            logBuf.append("switchSendDiv : [" + getSwitchSendDiv() + "] ");
            logBuf.append("sendPhoneNo : [" + getSendPhoneNo() + "] ");
            logBuf.append("recvPhoneNo : [" + getRecvPhoneNo() + "] ");
            logBuf.append("smsMessage : [" + getSmsMessage() + "] ");
            logBuf.append("lmsTitle : [" + getLmsTitle2() + "] ");

            // The XJ05 long message appears only for XJ05, matching getBytes.
            if ("XJ05".equals(ver)) {
                logBuf.append("lmsMessage : [" + getLmsMessage() + "] ");
                logBuf.append("lmsMessageLength : [" + getLmsMessageLength() + "] ");
            }

            logBuf.append("imageUrl : [" + getImageUrl() + "] ");
            logBuf.append("imageLink : [" + getImageLink() + "] ");
            logBuf.append("messageLength : [" + getMessageLength() + "] ");

            logBuf.append("message : [" + getMessage() + "] ");
            logBuf.append("buttonCnt : [" + getButtonCnt() + "] ");

            // This parse sits outside the try below, so a buttonCnt that is not a number throws
            // NumberFormatException out of clientLog itself.
            int eachCnt = Integer.parseInt(getButtonCnt());
            try {
                if (eachCnt >= 1) {
                    for (int i = 0; i < eachCnt; i ++) {
                        // Button fields are logged only when non-null and no longer than buttonCnt,
                        // options when their array has an entry for this button.
                        // Any error while logging buttons is caught, printed, and leaves the log
                        // text built so far.
                        if (getButtonType() != null && getButtonType().length <= eachCnt) {
                            logBuf.append("buttonType(" + (i + 1) + ") ["
                                          + getButtonType()[i] + "] ");
                        }

                        if (getButtonOrder() != null && getButtonOrder().length <= eachCnt) {
                            logBuf.append("buttonOrder(" + (i + 1) + ") ["
                                          + getButtonOrder()[i] + "] ");
                        }

                        if (getButtonNames() != null && getButtonNames().length <= eachCnt) {
                            logBuf.append("buttonNames(" + (i + 1) + ") ["
                                          + getButtonNames()[i] + "] ");
                        }

                        if (getOpt1() != null && i < getOpt1().length) {
                            logBuf.append("opt1(" + (i + 1) + ") ["
                                          + getOpt1()[i] + "] ");
                        }

                        if (getOpt2() != null && i < getOpt2().length) {
                            logBuf.append("opt2(" + (i + 1) + ") ["
                                          + getOpt2()[i] + "] ");
                        }

                        // This repeats the getBytes rule: options 3 and 4 belong only to AL
                        // buttons in XJ04 and XJ05. The null check keeps a missing type array from
                        // failing this test.
                        if (("XJ04".equals(ver) && getButtonType() != null && "AL".equals(getButtonType()[i]))
                            || ("XJ05".equals(ver) && getButtonType() != null && "AL".equals(getButtonType()[i]))) {
                            if (getOpt3() != null && i < getOpt3().length) {
                                logBuf.append("opt3(" + (i + 1) + ") ["
                                              + getOpt3()[i] + "] ");
                            }

                            if (getOpt4() != null && i < getOpt4().length) {
                                logBuf.append("opt4(" + (i + 1) + ") ["
                                              + getOpt4()[i] + "] ");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // The button errors are reported on standard output rather than thrown, and
                // clientLog still returns the text built so far.
                System.out.println("buttonCnt error");
                e.printStackTrace();
            }
            // KAKAO PLUS 구분 END
        }
        return logBuf.toString();
    }

    @Override
    public String serverLog() {
        // Logs the parsed response fields. The switch fields are logged for every version, so
        // versions that do not read them show their empty defaults.
        StringBuilder logBuf = new StringBuilder();
        logBuf.append("recv >> ");
        logBuf.append("INFO : ");
        // getType prints the constant BMRQ, not resType, which holds the code actually received.
        logBuf.append("type : [" + getType() + "] ");
        logBuf.append("ver : [" + getVer() + "] ");
        logBuf.append("charSet : [" + getSendCharSet() + "] ");
        logBuf.append("cryptGb : [" + getCryptGb() + "] ");
        logBuf.append("keySeq : [" + getKeySeq() + "] ");
        logBuf.append("svcId : [" + getSvcId() + "] ");
        logBuf.append("sendMsgKind : [" + getSendMsgKind() + "] ");
        logBuf.append("tradeId : [" + getTradeId() + "] ");
        logBuf.append("msgSeqNo : [" + getMsgSeqNo() + "] ");
        logBuf.append("actDate : [" + getActDate() + "] ");
        logBuf.append("resultMsgKind : [" + getResultMsgKind() + "] ");
        logBuf.append("resultCd : [" + getResultCd() + "] ");
        logBuf.append("resultMsg : [" + getResultMsg() + "] ");
        logBuf.append("switchResultMsgKind : [" + getSwitchResultMsgKind() + "] ");
        logBuf.append("switchResultCode : [" + getSwitchResultCode() + "] ");
        logBuf.append("switchResultMsg : [" + getSwitchResultMsg() + "] ");

        return logBuf.toString();
    }

    // 필드 getters/setters

    public String getType() {
        // Always the constant BMRQ, for both sent and received packets.
        return type;
    }

    public String getVer() {
        return ver;
    }

    /**
     * Changing ver after construction changes the layout used by getBytes, setBytes, verificate
     * and clientLog, but not the receive size set by the constructor.
     */
    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getLength() {
        return length;
    }

    /**
     * Holds the length header read by setBytes. getBytes ignores this field and computes its own
     * header from the body.
     */
    public void setLength(String length) {
        this.length = length;
    }

    @Override
    public String getSvcId() {
        return svcId;
    }

    public String getSendCharSet() {
        return sendCharSet;
    }

    /**
     * verificate accepts only E or U here.
     */
    public void setSendCharSet(String sendCharSet) {
        this.sendCharSet = sendCharSet;
    }

    public String getCryptGb() {
        return cryptGb;
    }

    /**
     * Changing this only changes the flag written in the header. It does not encrypt or decrypt
     * message.
     */
    public void setCryptGb(String cryptGb) {
        this.cryptGb = cryptGb;
    }

    public String getYellowId() {
        return yellowId;
    }

    public void setYellowId(String yellowId) {
        this.yellowId = yellowId;
    }

    public String getSendMsgKind() {
        return sendMsgKind;
    }

    public void setSendMsgKind(String sendMsgKind) {
        this.sendMsgKind = sendMsgKind;
    }

    public String getTradeId() {
        return tradeId;
    }

    public void setTradeId(String tradeId) {
        this.tradeId = tradeId;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getTempId() {
        return tempId;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Does not recompute messageLength, so for the button-list layout the length header and the
     * message field can drift apart unless setMessageLength is also called.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }

    public String getButtonName() {
        return buttonName;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public String getButtonUrl() {
        return buttonUrl;
    }

    public void setButtonUrl(String buttonUrl) {
        this.buttonUrl = buttonUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getSwitchSendDiv() {
        return switchSendDiv;
    }

    public void setSwitchSendDiv(String switchSendDiv) {
        this.switchSendDiv = switchSendDiv;
    }

    public String getSendPhoneNo() {
        return sendPhoneNo;
    }

    public void setSendPhoneNo(String sendPhoneNo) {
        this.sendPhoneNo = sendPhoneNo;
    }

    public String getRecvPhoneNo() {
        return recvPhoneNo;
    }

    public void setRecvPhoneNo(String recvPhoneNo) {
        this.recvPhoneNo = recvPhoneNo;
    }

    public String getSmsMessage() {
        return smsMessage;
    }

    public void setSmsMessage(String smsMessage) {
        this.smsMessage = smsMessage;
    }

    public String getLmsTitle() {
        return lmsTitle;
    }

    public void setLmsTitle(String lmsTitle) {
        this.lmsTitle = lmsTitle;
    }

    public String getLmsTitle2() {
        return lmsTitle2;
    }

    public void setLmsTitle2(String lmsTitle2) {
        this.lmsTitle2 = lmsTitle2;
    }

    public String getImageUrl2() {
        return imageUrl2;
    }

    public void setImageUrl2(String imageUrl2) {
        this.imageUrl2 = imageUrl2;
    }

    public String getImageLink2() {
        return imageLink2;
    }

    public void setImageLink2(String imageLink2) {
        this.imageLink2 = imageLink2;
    }

    public String getAdFlag() {
        return adFlag;
    }

    public void setAdFlag(String adFlag) {
        this.adFlag = adFlag;
    }


    public String getMessageLength() {
        return messageLength;
    }

    /**
     * getBytes writes this value as is, so it must match the byte length of message in the charset
     * passed to getBytes.
     */
    public void setMessageLength(String messageLength) {
        this.messageLength = messageLength;
    }

    public String getButtonCnt() {
        return buttonCnt;
    }

    /**
     * Must be a plain decimal number no larger than the length of the button arrays, or getBytes
     * fails with 9991.
     */
    public void setButtonCnt(String buttonCnt) {
        this.buttonCnt = buttonCnt;
    }

    public String[] getButtonType() {
        return buttonType;
    }

    /**
     * getBytes indexes this array from 0 up to buttonCnt-1, and checks it by value for WL and AL.
     */
    public void setButtonType(String[] buttonType) {
        this.buttonType = buttonType;
    }

    public String[] getButtonOrder() {
        return buttonOrder;
    }

    public void setButtonOrder(String[] buttonOrder) {
        this.buttonOrder = buttonOrder;
    }

    public String[] getButtonNames() {
        return buttonNames;
    }

    public void setButtonNames(String[] buttonNames) {
        this.buttonNames = buttonNames;
    }

    public String[] getOpt1() {
        return opt1;
    }

    /**
     * Replacing opt1 here does not rebuild opt2, so the null-array default from the constructor is
     * not applied again.
     */
    public void setOpt1(String[] opt1) {
        this.opt1 = opt1;
    }

    public String[] getOpt2() {
        return opt2;
    }

    public void setOpt2(String[] opt2) {
        this.opt2 = opt2;
    }

    public String[] getOpt3() {
        return opt3;
    }

    public void setOpt3(String[] opt3) {
        this.opt3 = opt3;
    }

    public String[] getOpt4() {
        return opt4;
    }

    public void setOpt4(String[] opt4) {
        this.opt4 = opt4;
    }

    public String getResType() {
        return resType;
    }

    /**
     * Stores the four-byte code read right after the length header of a response.
     */
    public void setResType(String resType) {
        this.resType = resType;
    }

    public String getMsgSeqNo() {
        return msgSeqNo;
    }

    public void setMsgSeqNo(String msgSeqNo) {
        this.msgSeqNo = msgSeqNo;
    }

    public String getActDate() {
        return actDate;
    }

    public void setActDate(String actDate) {
        this.actDate = actDate;
    }

    public String getResultMsgKind() {
        return resultMsgKind;
    }

    public void setResultMsgKind(String resultMsgKind) {
        this.resultMsgKind = resultMsgKind;
    }

    public void setSvcId(String svcId) {
        this.svcId = svcId;
    }

    public String getDupYn() {
        return dupYn;
    }

    /**
     * A value of Y makes verificate fail with 9122.
     */
    public void setDupYn(String dupYn) {
        this.dupYn = dupYn;
    }

    public String getSwitchResultMsgKind() {
        return switchResultMsgKind;
    }

    public void setSwitchResultMsgKind(String switchResultMsgKind) {
        this.switchResultMsgKind = switchResultMsgKind;
    }

    public String getSwitchResultCode() {
        return switchResultCode;
    }

    public void setSwitchResultCode(String switchResultCode) {
        this.switchResultCode = switchResultCode;
    }

    public String getSwitchResultMsg() {
        return switchResultMsg;
    }

    public void setSwitchResultMsg(String switchResultMsg) {
        this.switchResultMsg = switchResultMsg;
    }

    public String getLmsMessage() {
        return lmsMessage;
    }

    /**
     * Does not update lmsMessageLength, which getBytes writes as the four-wide count ahead of this
     * text for XJ05.
     */
    public void setLmsMessage(String lmsMessage) {
        this.lmsMessage = lmsMessage;
    }

    public String getLmsMessageLength() {
        return lmsMessageLength;
    }

    /**
     * Must hold the byte count of lmsMessage in the getBytes charset for the XJ05 record to line
     * up.
     */
    public void setLmsMessageLength(String lmsMessageLength) {
        this.lmsMessageLength = lmsMessageLength;
    }
}
