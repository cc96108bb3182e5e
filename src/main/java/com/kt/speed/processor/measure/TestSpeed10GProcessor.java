/*
 * Registers a TEST-SPEED-10G prototype component with its own property prefix, and inherits all of
 * its behaviour from TestSpeed1GProcessor unchanged.
 */
package com.kt.speed.processor.measure;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("TEST-SPEED-10G")
@Scope("prototype")
@ConfigurationProperties(prefix = "com.kt.speed.measure.10g")
public class TestSpeed10GProcessor extends TestSpeed1GProcessor {

}
