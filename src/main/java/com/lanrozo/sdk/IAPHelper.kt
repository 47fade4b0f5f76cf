/*
 * Declares IAPHelper, a class with no members or behaviour.
 */
package com.lanrozo.sdk

class IAPHelper
