/*
 * Serializable notification payload holding the operator, a formatted timestamp, the message text
 * and an optional business object code, name and data. Constructors either take the operator
 * explicitly or read it from RequestContextHolder. Every constructor except the no-argument one
 * stamps dateTime with the current local time. The no-argument constructor leaves every field
 * null.
 */
package com.jalvivik.mscore.event.vo;

import com.jalvivik.mscore.context.RequestContextHolder;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;

/**
 * @Descrpiton 通知消息VO
 */
public class NotifyMessageVO implements Serializable {

    private static final long serialVersionUID = -800327798845304026L;

    private Long accountId;
    private String userName;
    /**
     * Stored as text in yyyy-MM-dd HH:mm:ss form with a 24-hour clock, so a quarter past three in
     * the afternoon appears as 15:15:00.
     */
    private String dateTime;
    private String message;

    //业务对象Code
    private String bizObject;
    //业务对象名称
    private String bizObjectName;
    //业务对象
    private Object bizData;

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public String getBizObjectName() {
        return bizObjectName;
    }

    public void setBizObjectName(String bizObjectName) {
        this.bizObjectName = bizObjectName;
    }

    public Object getBizData() {
        return bizData;
    }

    public void setBizData(Object bizData) {
        this.bizData = bizData;
    }

    public NotifyMessageVO() {
    }

    /**
     * Sets bizObject and bizObjectName after delegating, so the timestamp and the explicit
     * operator come from the three-argument constructor.
     */
    public NotifyMessageVO(String message, Long accountId, String userName, String bizCode, String bizName) {
        this(message, accountId, userName);
        this.bizObject = bizCode;
        this.bizObjectName = bizName;
    }

    public NotifyMessageVO(String message, Long accountId, String userName) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        this.dateTime = LocalDateTime.now().format(formatter);
        this.message = message;
        this.accountId = accountId;
        this.userName = userName;
    }

    /**
     * Same as the one-argument form, which takes the operator from the request context, plus the
     * business code and name.
     */
    public NotifyMessageVO(String message, String bizCode, String bizName) {
        this(message);
        this.bizObject = bizCode;
        this.bizObjectName = bizName;
    }

    public NotifyMessageVO(String message) {
        //赋值默认操作人
        Long accountId = RequestContextHolder.getAccountId();
        // Only a positive account ID is kept, so 0, a negative value or a missing context value
        // leaves accountId null.
        if(accountId != null && accountId > 0){
            this.accountId = accountId;
        }
        //操作人名称
        String name = RequestContextHolder.getName();
        // An empty or null name leaves userName null.
        if(StringUtils.isNotEmpty(name)){
            this.userName = name;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        this.dateTime = LocalDateTime.now().format(formatter);
        this.message = message;
    }
}
