/*
 * Serializable holder for the identity fields carried inside a JWT subject, plus an expiration
 * that the parser fills from the JWT claim. Lombok generates accessors and a no-arg constructor,
 * and the all-args constructor provides the builder used when issuing tokens.
 */
package com.jalvivik.mscore.token;

import java.io.Serializable;
import java.util.Date;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Token implements Serializable {

    private static final long serialVersionUID = -4115050829199768524L;
    private Long systemId;
    private Long orgAccountId;
    private Long accountId;
    private String name;
    private Long applicationId;
    private Date expiration;
    private String customData;

    @Builder
    public Token(Long systemId, Long orgAccountId, Long accountId, String name, Long applicationId, Date expiration, String customData) {
        this.systemId = systemId;
        this.orgAccountId = orgAccountId;
        this.accountId = accountId;
        this.name = name;
        this.applicationId = applicationId;
        this.expiration = expiration;
        this.customData = customData;
    }

}
