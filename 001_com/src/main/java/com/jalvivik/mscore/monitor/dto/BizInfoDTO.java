/*
 * Holds one business event: who acted and when, the event's type, name, description and log text,
 * the affected object's class and key, and the request's trace id and client addresses.
 */
package com.jalvivik.mscore.monitor.dto;

import com.jalvivik.mscore.base.entity.AbstractBaseEntity;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Chained setters return this, so several fields can be set in one expression.
 */
@Data
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BizInfoDTO extends AbstractBaseEntity {
    private static final long serialVersionUID = 1L;

    private Long who;
    private String whoName;
    private LocalDateTime whenTime;
    private String eventType;
    private String eventName;
    private String eventDesc;
    private String log;

    private String objClz;
    private String objPk;

    private String traceId;
    private String remoteIp;
    private String xRealIp;
}
