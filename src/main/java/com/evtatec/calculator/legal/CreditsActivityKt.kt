package com.evtatec.calculator.legal
