package il.co.dorrivan.dorrivan.utils
