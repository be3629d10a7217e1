/*
 * Token pair handed back to a caller, built with the Lombok builder or either constructor and
 * serialisable as a plain value.
 */
package com.jalvivik.mscore.token;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TokenResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String token;

    private String refreshToken;
}
