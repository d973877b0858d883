package com.syvavio.source;

/**
 * Where the media of a diary comes from.
 */
public interface Source {
}
