/*
 * Counts visits in 10-second windows per user and URI, per user in total, and per client IP, each
 * against its own limit from JalvivikSecurityProperties. checkTooFast runs the URI check first and
 * reaches the user total only when that passes, so a request rejected for its URI is not added to
 * the total. A counter's lastVisitedTime holds its window start, not the latest visit, and a
 * rejection moves it into the future.
 */
package com.jalvivik.mscore.filter.checker.impl;

import com.jalvivik.mscore.config.prop.JalvivikSecurityProperties;
import com.jalvivik.mscore.filter.checker.IpSecurityChecker;
import com.jalvivik.mscore.filter.checker.SecurityCheckService;
import com.jalvivik.mscore.filter.checker.SecurityChecker;
import com.jalvivik.mscore.util.RequestUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Per-process rate limiter: counters live only in these maps and the shown code never removes an
 * entry. Both checks are synchronized, so concurrent requests neither lose entries nor counts.
 */
@Service
public class MemorySecurityCheckServiceImpl implements SecurityCheckService {
  /**
   * Both durations are in milliseconds, matching System.currentTimeMillis().
   */
  private static final int TEN_SECONDS = 10000;
  private static final int FIVE_SECONDS = 5000;
  private Logger log = LoggerFactory.getLogger(MemorySecurityCheckServiceImpl.class);
  @Autowired
  private JalvivikSecurityProperties security;
  /**
   * Keyed by user id; each value is the user's total counter holding the per-URI counters.
   */
  private Map<Long, SecurityChecker> userVisitChecker = new ConcurrentHashMap<>(512);
  private Map<String, IpSecurityChecker> ipVisitChecker = new ConcurrentHashMap<>(512);

  @Override
  public synchronized boolean checkTooFast(Long userId, String requestURI) {
    long now = System.currentTimeMillis();
    boolean tooFast = checkSingleURI(now,userId,requestURI);
    if(tooFast){
      return  true;
    }

    return  checkTotalURI(now,userId,requestURI);
  }

  /**
   * Same window and threshold rules as checkTotalURI, keyed only by the address RequestUtil
   * returns, so all requests from that address share one counter.
   */
  @Override
  public synchronized boolean checkIpTooFast(HttpServletRequest request) {
    String ip= RequestUtil.getIpAddress(request);
    long now = System.currentTimeMillis();
    IpSecurityChecker ipSecurityChecker = ipVisitChecker.get(ip);
    if(ipSecurityChecker==null){
      ipSecurityChecker=new IpSecurityChecker();
      ipSecurityChecker.setLastVisitedTime(now);
      ipSecurityChecker.setRequestIP(ip);
      ipSecurityChecker.setVisitTimes(1);
      ipVisitChecker.put(ip,ipSecurityChecker);
      return false;
    }
    long frequency=now-ipSecurityChecker.getLastVisitedTime();
    if (frequency > TEN_SECONDS) {
      ipSecurityChecker.setVisitTimes(1);
      ipSecurityChecker.setLastVisitedTime(now);
      return false;
    }
    if (ipSecurityChecker.getVisitTimes() > security.getTotalIPVisitFrequency()) {
      log.warn("request ip:{},total ip visited  times:{}",ip,ipSecurityChecker.getVisitTimes());
      // Each rejection moves the window start 5 s past now while the count stays above the limit,
      // so the address gets through only after more than 15 s without requests.
      ipSecurityChecker.setLastVisitedTime(now + FIVE_SECONDS);
      return true;
    }
    ipSecurityChecker.setVisitTimes(ipSecurityChecker.getVisitTimes()+1);
    if (log.isDebugEnabled()) {
      log.debug("request ip:{},total ip visited success times:{}",ip,ipSecurityChecker.getVisitTimes());
    }
    return false;
  }

  /**
   * Per-user total across all URIs, kept in the user entry's own visitTimes and lastVisitedTime
   * and compared with totalVisitFrequency.
   */
  private boolean checkTotalURI(long now, Long userId, String requestURI) {
    SecurityChecker securityChecker = userVisitChecker.get(userId);
    if(securityChecker==null){
      securityChecker = getSecurityChecker(now
          ,userId,1,requestURI);
      SecurityChecker pathSecurityChecker = getSecurityChecker(now
          ,userId,1,requestURI);
      securityChecker.getUrls().put(requestURI,pathSecurityChecker);
      userVisitChecker.put(userId,securityChecker);
      return false;
    }
    long frequency=now-securityChecker.getLastVisitedTime();
    // The window is fixed, not sliding: counted visits leave lastVisitedTime alone, so the count
    // resets once more than 10 s have passed since the window began, however the visits were
    // spaced.
    if (frequency > TEN_SECONDS) {
      securityChecker.setVisitTimes(1);
      securityChecker.setLastVisitedTime(now);
      return false;
    }
    // 如果超过访问频率
    if (securityChecker.getVisitTimes() > security.getTotalVisitFrequency()) {
      log.warn("requestURI:{},total url visited  times:{}",requestURI,securityChecker.getVisitTimes());
      // Same 5 s extension as the IP check: the user's total stays blocked until more than 15 s
      // pass with no requests.
      securityChecker.setLastVisitedTime(now + FIVE_SECONDS);
      return true;
    }
    securityChecker.setVisitTimes(securityChecker.getVisitTimes()+1);
    if (log.isDebugEnabled()) {
      log.debug("requestURI:{},total url visited success times:{}",requestURI,securityChecker.getVisitTimes());
    }
    return false;
  }

  /**
   * Per-URI counter in the user entry's urls map; a first visit to a URI, for a new or known user,
   * starts it at one and passes.
   */
  private boolean checkSingleURI(long now, Long userId, String requestURI) {
    SecurityChecker securityChecker = userVisitChecker.get(userId);
    if(securityChecker==null){
      // The user's total starts at 0 here; checkTotalURI, which runs next, counts this request.
      securityChecker = getSecurityChecker(now
          ,userId,0,requestURI);
      SecurityChecker pathSecurityChecker = getSecurityChecker(now
          ,userId,1,requestURI);
      securityChecker.getUrls().put(requestURI,pathSecurityChecker);
      userVisitChecker.put(userId,securityChecker);
      return false;
    }
    SecurityChecker pathSecurityChecker=securityChecker.getUrls().get(requestURI);
    if(pathSecurityChecker == null){
      pathSecurityChecker = getSecurityChecker(now
          ,userId,1,requestURI);
      securityChecker.getUrls().put(requestURI,pathSecurityChecker);
      return false;
    }
    long frequency=now-pathSecurityChecker.getLastVisitedTime();
    //如果时间间隔大于10秒,重置时间
    if (frequency > TEN_SECONDS) {
      pathSecurityChecker.setVisitTimes(1);
      pathSecurityChecker.setLastVisitedTime(now);
      return false;
    }
    // 如果超过访问频率
    if (pathSecurityChecker.getVisitTimes() > security.getVisitFrequency()) {
      if (log.isWarnEnabled()) {
        log.warn("requestURI:{},single url visited  times:{}",requestURI,pathSecurityChecker.getVisitTimes());
      }
      // Rejection keeps the count above the limit and sets the window start 10 s ahead: blocked at
      // t=4 s, the start becomes 14 s, and every request before t=24 s is rejected again and
      // pushes it further.
      pathSecurityChecker.setLastVisitedTime(now + TEN_SECONDS);
      return true;
    }

    pathSecurityChecker.setVisitTimes(pathSecurityChecker.getVisitTimes()+1);
    if (log.isDebugEnabled()) {
      log.debug("requestURI:{},single url visited success times:{}",requestURI,pathSecurityChecker.getVisitTimes());
    }
    return false;
  }

  /**
   * Builds a counter that already holds the given visits at now.
   */
  private SecurityChecker getSecurityChecker(long now,Long userId,Integer times,String url){
    SecurityChecker securityChecker = new SecurityChecker();
    securityChecker.setUserId(userId);
    securityChecker.setVisitTimes(times);
    securityChecker.setLastVisitedTime(now);
    securityChecker.setRequestURI(url);
    return securityChecker;
  }
}
