/*
 * Visit counter used at two levels by the in-memory limiter: the per-user entry counts all of that
 * user's requests and keeps one entry per URI in urls, each counting visits to that path.
 */
package com.jalvivik.mscore.filter.checker;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SecurityChecker implements Serializable {
  private static final long serialVersionUID = -2868529620209339323L;
  private Long userId;
  /**
   * 最后访问时间
   */
  private Long lastVisitedTime;
  /**
   * 访问次数
   */
  private Integer visitTimes;
  /**
   * 请求地址
   */
  private String requestURI;
  /**
   * 对应USER_ID的URL集合
   */
  @Builder.Default
  private Map<String, SecurityChecker> urls = new ConcurrentHashMap<>(64);

}
