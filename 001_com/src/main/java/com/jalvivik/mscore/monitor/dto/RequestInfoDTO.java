package com.jalvivik.mscore.monitor.dto;

import com.alibaba.fastjson.JSON;
import com.jalvivik.mscore.base.entity.AbstractBaseEntity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * Record of one REST call: the request, who made it, when, how it ended (SUCCESS / FAIL) and the
 * exception message on failure.
 */
@Data
public class RequestInfoDTO extends AbstractBaseEntity {
    private static final long serialVersionUID = 1L;

    private Long accountId;
    private String state;
    private LocalDateTime time;
    private Long nanoTime;
    private Integer dayTag;

    private String url;
    private String httpMethod;
    private String classMethod;
    private String args;

    private String remoteIp;
    private String xRealIp;
    private String traceId;
    private String hostMachine;
    private String accept;
    private String userAgent;
    private String app;
    private String client;

    private String exceptionMsg;

    public String toJSON() {
        return JSON.toJSONString(this);
    }
}
