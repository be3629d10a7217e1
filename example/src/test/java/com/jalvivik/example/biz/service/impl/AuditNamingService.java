package com.jalvivik.example.biz.service.impl;

import org.springframework.stereotype.Service;

/**
 * A business service with one public method named against BizAuditAop's rule.
 */
@Service
public class AuditNamingService {

    public int compute() {
        return 1;
    }

    public int doCount() {
        return 2;
    }
}
