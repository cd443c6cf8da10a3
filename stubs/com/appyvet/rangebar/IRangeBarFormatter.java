// Stands in for the range bar widget library (com.appyvet materialrangebar), which no registry
// here serves: only what this app calls.
package com.appyvet.rangebar;

public interface IRangeBarFormatter {

    String format(String value);
}
