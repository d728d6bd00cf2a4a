/**
 * Shared HTTP literals: a header name, the CRLF line break and single delimiter characters.
 */
const val CONTENT_LENGTH_HEADER_KEY = "Content-Length"

const val NEW_LINE = "\r\n"

const val SPACE = ' '

const val COLON = ':'

const val DOT = '.'

const val EQUALS = '='

const val AMP = '&'

const val SLASH = '/'

const val BRACKET_OPEN = '{'

const val BRACKET_CLOSE = '}'
