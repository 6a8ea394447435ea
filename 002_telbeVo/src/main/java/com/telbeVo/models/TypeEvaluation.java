/*
 * Two kinds an Evaluation's type can take.
 */
package com.telbeVo.models;

public enum TypeEvaluation {
	DEVOIR,
	COMPOSITION
}
