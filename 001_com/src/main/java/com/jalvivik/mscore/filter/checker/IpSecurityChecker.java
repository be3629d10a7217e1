/*
 * Per-address counter for the in-memory rate limiter: visitTimes counts requests in the current
 * window and lastVisitedTime holds that window's start in milliseconds, sometimes set ahead of
 * now.
 */
package com.jalvivik.mscore.filter.checker;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class IpSecurityChecker implements Serializable {
  private static final long serialVersionUID = -2868529620209339323L;
  /**
   * 最后访问时间
   */
  private Long lastVisitedTime;
  /**
   * 访问次数
   */
  private Integer visitTimes;
  private String requestIP;

}
