/*
 * Name prefixes that MemoryMappedFiles adds to mapping names, for Windows and for other systems.
 */
package com.gallenia.soss.client.memorymappedfiles;

interface Constants {
    String WINDOWS_SYS_MMAP_PREFIX_STR="Global\\soss_";
    String SOSS_UNIX_SYS_MMAP_PREFIX_STR="soss_";
}
