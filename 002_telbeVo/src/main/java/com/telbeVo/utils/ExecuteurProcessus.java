/*
 * Starts a process from a builder, so the launch mechanism can be replaced.
 */
package com.telbeVo.utils;

import java.io.IOException;

@FunctionalInterface
public interface ExecuteurProcessus {

    Process demarrer(ProcessBuilder constructeurProcessus) throws IOException;
}
