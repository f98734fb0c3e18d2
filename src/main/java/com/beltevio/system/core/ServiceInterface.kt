package com.beltevio.system.core

/**
 * interface ServiceInterface = for use on delegate service
 */
interface ServiceInterface
